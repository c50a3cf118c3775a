/*
 * Stand-in for Chaquopy's Python, whose interpreter is built for Android devices and can't load on the
 * JVM. It holds the module sys with its list path; any other module is looked up in the zip archives
 * on sys.path (dots become folders, .py at the end), and its top-level NAME = 'text' lines become its
 * attributes. A module that isn't found throws.
 */
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Python {
    private static final Pattern TEXT_ASSIGNMENT = Pattern.compile("^(\\w+)\\s*=\\s*'([^']*)'\\s*$");
    private static Python instance;

    private final List<Object> path = new ArrayList<>();

    private Python() {}

    public static synchronized Python getInstance() {
        if (instance == null) instance = new Python();
        return instance;
    }

    public synchronized PyObject getModule(String name) {
        if (name.equals("sys")) {
            Map<String, Object> sys = new HashMap<>();
            sys.put("path", path);
            return new PyObject(sys);
        }
        String entryName = name.replace('.', '/') + ".py";
        for (Object entry : path) {
            try (ZipFile archive = new ZipFile(entry.toString())) {
                ZipEntry source = archive.getEntry(entryName);
                if (source != null) return new PyObject(attributes(archive, source));
            } catch (IOException notAnArchive) {
                // Like Python's zipimport, a path entry that is no readable archive is passed over.
            }
        }
        throw new IllegalStateException("ModuleNotFoundError: No module named '" + name + "'");
    }

    private static Map<String, Object> attributes(ZipFile archive, ZipEntry source) throws IOException {
        Map<String, Object> attributes = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(archive.getInputStream(source), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                Matcher assignment = TEXT_ASSIGNMENT.matcher(line);
                if (assignment.matches()) attributes.put(assignment.group(1), assignment.group(2));
            }
        }
        return attributes;
    }
}
