/*
 * The ProGuard mapping of the old APK by original class name, read from Config.mappingFilePath.
 * Class lines read "a.b.Original -> a.b.c:", member lines below them "    int count -> a" or
 * "    12:14:java.lang.String name(int,long[]):30:32 -> b"; line numbers are dropped.
 */
package com.bytedance.hotifx.patch.java;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds one shared map from original class name to its ClassMapping; initMappingInfo fills it and
 * getClassMapping reads it, so a lookup before any read finds nothing.
 */
public class ReadMapping {

    private static final ReadMapping INSTANCE = new ReadMapping();

    private final Map<String, ClassMapping> classMappings = new HashMap<>();

    public static ReadMapping getInstance() {
        return INSTANCE;
    }

    public void initMappingInfo() {
        // Clearing first means a re-read replaces the previous file's classes, and an empty file
        // leaves the map empty.
        classMappings.clear();
        ClassMapping current = null;
        try {
            for (String line : Files.readAllLines(Paths.get(Config.mappingFilePath), StandardCharsets.UTF_8)) {
                int arrow = line.indexOf(" -> ");
                // Comment lines and lines without " -> " are skipped; a kept line holds the arrow,
                // so it is never empty and charAt(0) below is in range.
                if (line.trim().startsWith("#") || arrow < 0) {
                    continue;
                }
                String original = line.substring(0, arrow).trim();
                String value = line.substring(arrow + 4).trim();
                // A class line starts at column zero and opens a new current class; a later class
                // line with the same original name replaces the earlier entry.
                if (!Character.isWhitespace(line.charAt(0))) {
                    current = new ClassMapping();
                    current.setClassName(original);
                    current.setValueName(value.endsWith(":") ? value.substring(0, value.length() - 1) : value);
                    classMappings.put(original, current);
                } else if (current != null) {
                    current.getMemberMapping().put(memberKey(original), value);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("read mapping file " + Config.mappingFilePath + " failed. " + e.getMessage());
        }
    }

    /**
     * The member text is already trimmed, so the first space ends the type; "java.lang.String
     * name" gives the field key "name".
     */
    private static String memberKey(String member) {
        String[] parts = member.split(" ", 2);
        if (!member.contains("(")) {
            return parts[1];
        }
        // "12:14:void run(int):30:32" -> "void run(int)"
        String returnType = parts[0].substring(parts[0].lastIndexOf(':') + 1);
        String method = parts[1].substring(0, parts[1].indexOf(')') + 1);
        return returnType + " " + method;
    }

    public ClassMapping getClassMapping(String className) {
        return classMappings.get(className);
    }

    public void setClassMapping(String className, ClassMapping classMapping) {
        classMappings.put(className, classMapping);
    }
}
