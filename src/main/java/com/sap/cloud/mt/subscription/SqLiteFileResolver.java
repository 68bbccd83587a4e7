/*
 * Finds per-tenant SQLite database files under a root path and maps each tenant id to its file.
 * get tries a fixed list of directories relative to the root, in order, and returns the map from
 * the first one that yields any match. find scans only that directory's direct entries for
 * readable, writable regular files whose whole name fits one of two patterns, and takes the id
 * from the pattern's capture group. Missing directories and I/O errors yield an empty map, so the
 * search moves on to the next directory.
 */
package com.sap.cloud.mt.subscription;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqLiteFileResolver {

    private static final Logger logger = LoggerFactory.getLogger(SqLiteFileResolver.class);
    /**
     * Names like sqlite_t1.db or sqlite-t1.db give the id t1; the class [_|-] also admits a pipe
     * as the separator.
     */
    private static final Pattern SQLITE_FILE_NAME = Pattern.compile("sqlite[_|-]([\\w-]+)\\.db");
    private static final Pattern SQLITE_ALTERNATIVE_FILE_NAME = Pattern.compile("db[_|-]([\\w-]+)\\.sqlite");

    /**
     * Searched in this order; the first directory with any tenant file wins, and the later ones
     * are not looked at.
     */
    private final List<String> directories = Arrays.asList("mtx/sidecar/gen", "mtx/sidecar/", "../mtx/sidecar/", "../mtx/sidecar/gen", ".", "../");
    private final Path root;

    public SqLiteFileResolver(Path root) {
        this.root = root;
    }

    public Map<String, Path> get() {
        for (String variant: directories) {
            Path path = root.resolve(variant);
            Map<String, Path> result = find(path);
            if (!result.isEmpty()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Picked up tenants: {}", String.join(", ", result.keySet()));
                }
                return result;
            }
        }
        logger.debug("No tenant databases found.");
        return Collections.emptyMap();
    }

    private static Map<String, Path> find(final Path root) {
        // Depth 1 visits the directory and its direct children only; the directory itself fails
        // the isRegularFile test.
        try (final Stream<Path> stream
                     = Files.find(
                root,
                1,
                (path, attributes) -> attributes.isRegularFile() && isFileUsable(path.toFile()),
                FileVisitOption.FOLLOW_LINKS)) {
            List<Path> potentialFiles = stream.toList();
            if (!potentialFiles.isEmpty()) {
                Map<String, Path> result = new HashMap<>();
                potentialFiles.forEach(item -> {
                    // putIfAbsent keeps the first hit, so the first file found for an id wins.
                    ifMatch(item.getFileName().toString(), SQLITE_ALTERNATIVE_FILE_NAME, matcher -> result.putIfAbsent(matcher.group(1), item));
                    // A name cannot fit both patterns, since one ends in .db and the other in
                    // .sqlite, so at most one of the two calls adds an entry per file.
                    ifMatch(item.getFileName().toString(), SQLITE_FILE_NAME, matcher -> result.putIfAbsent(matcher.group(1), item));
                });
                logger.debug("Found {} tenant databases at {}", result.size(), root);
                return Collections.unmodifiableMap(result);
            }
        } catch (NoSuchFileException e) {
            // Thrown when the candidate directory does not exist; it is caught before IOException,
            // its superclass, so it is only logged at debug level.
            logger.debug("Skipped missing path at {}", e.getFile());
        } catch (IOException e) {
            logger.error("There was an error during file access. No tenants will be returned", e);
        }
        return Collections.emptyMap();
    }

    /**
     * Files without write permission are skipped even when they are readable.
     */
    private static boolean isFileUsable(File file) {
        return file.exists() &&
                file.canRead() &&
                file.canWrite() &&
                (SQLITE_FILE_NAME.matcher(file.getName()).matches() || SQLITE_ALTERNATIVE_FILE_NAME.matcher(file.getName()).matches());
    }

    private static void ifMatch(final String text, final Pattern pattern, final Consumer<Matcher> action) {
        final var matcher = pattern.matcher(text);
        if (matcher.find()) {
            action.accept(matcher);
        }
    }
}
