/*
 * Stand-in for the CodeTools of an outside tools library that is not fetched: reads a return code
 * check as a sentence, as in CodeTools.code(c).notIn(200, 202).
 */
package com.sap.cloud.mt.tools.api;

public class CodeTools {
    private final int code;

    private CodeTools(int code) {
        this.code = code;
    }

    public static CodeTools code(int code) {
        return new CodeTools(code);
    }

    /** True when the code is none of the given codes. */
    public boolean notIn(int... codes) {
        for (int c : codes) {
            if (c == code) {
                return false;
            }
        }
        return true;
    }
}
