/*
 * main runs the preparation in a fixed order: AAR scan, source copy, aapt, then the test
 * properties, so aapt's -J output lands in a tree that was just rebuilt. The file aars.stamp
 * carries state between runs: while it exists, the AARs are still opened to collect packages and
 * res folders, but nothing is extracted. text, rewrite and unjar serve the AAR step, and copyTree
 * and deleteTree serve the source tree.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build helper run by the pom (exec-maven-plugin, generate-sources):
 * 1. unpacks each AAR of target/aars: its classes.jar and libs/*.jar into target/classes,
 *    its res/ into target/aar-res/NAME (two rewrites so that Debian's aapt v1 links them);
 * 2. copies src/main/java (less the excluded files) and stubs/ into target/src-main;
 * 3. runs aapt on src/main/res and the libraries' res: R classes into target/src-main,
 *    the resource package into target/resources.ap_;
 * 4. writes com/android/tools/test_config.properties for Robolectric.
 * Arguments: the project folder, the build folder, then the excluded files and folders (relative to the package
 * folder com/dorririx/zmonitor2, space separated).
 */
public class PrepareAndroid {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath();
        Set<String> excludes = new HashSet<>();
        // Each argument from the third on may hold several whitespace-separated names, and blank
        // tokens are dropped; for example "ui/Old.kt  db" adds ui/Old.kt and db.
        for (int i = 2; i < args.length; i++)
            for (String s : args[i].trim().split("\\s+")) if (!s.isEmpty()) excludes.add(s);
        Path target = Paths.get(args[1]).toAbsolutePath();
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path stamp = target.resolve("aars.stamp");
        List<Path> aars;
        // Sorted by name, so the -S order of the library res folders stays the same between runs,
        // and so does which AAR's class file wins when two share a path, since a later AAR
        // overwrites an earlier one.
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        // Once aars.stamp exists, later runs skip extraction, so deleting that file is what makes
        // the AARs unpack again.
        boolean fresh = Files.exists(stamp);
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path res = aarRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String rtxt = text(zip, "R.txt");
                // Only libraries with a non-blank R.txt add their manifest package; aapt receives
                // these in --extra-packages and writes an R class for each of them too.
                if (rtxt != null && !rtxt.isBlank()) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(text(zip, "AndroidManifest.xml"));
                    if (m.find()) packages.add(m.group(1));
                }
                if (!fresh) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        // Each jar is expanded straight into target/classes, overwriting a class
                        // file already placed there by an earlier AAR.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            unjar(zip.getInputStream(e), classes);
                        } else if (n.startsWith("res/") && !e.isDirectory()) {
                            Path out = res.resolve(n);
                            Files.createDirectories(out.getParent());
                            byte[] data = zip.getInputStream(e).readAllBytes();
                            if (n.startsWith("res/values") && n.endsWith(".xml")) data = rewrite(data);
                            Files.write(out, data);
                        }
                    }
                }
            }
            if (Files.isDirectory(res.resolve("res"))) resDirs.add(res.resolve("res"));
        }
        // Written only after every AAR has been handled; if one throws, no stamp is left and the
        // next run extracts again.
        if (!fresh) Files.writeString(stamp, "unpacked\n");

        Path src = target.resolve("src-main");
        // Emptied first so that files removed from the sources, or newly excluded, do not linger
        // in the copied tree.
        deleteTree(src);
        Path java = base.resolve("src/main/java");
        copyTree(java, src, excludes);
        // Stubs are copied after the sources with REPLACE_EXISTING, so a stub at the same path
        // replaces the source file; the exclusions do not apply to stubs.
        if (Files.isDirectory(base.resolve("stubs"))) copyTree(base.resolve("stubs"), src, Set.of());

        // -m makes the package folders for R under -J, and --auto-add-overlay lets later -S
        // folders add resources; aapt gives the first matching -S folder precedence, so the
        // project's own res comes first.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString());
        }
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", src.toString(), "--extra-packages",
                String.join(":", packages), "-F", target.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_custom_package=com.dorririx.zmonitor2\n");
    }

    static String text(ZipFile zip, String name) throws IOException {
        ZipEntry e = zip.getEntry(name);
        return e == null ? null : new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** aapt v1 wants ids as items, and knows no android:lStar (API 31). */
    static byte[] rewrite(byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        // Only the self-closing form is matched: <id name="x"/> becomes <item type="id"
        // name="x"/>, while an <id> with a body is left as it was.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.endsWith("module-info.class") || n.equals("META-INF/MANIFEST.MF")) continue;
            Path out = dest.resolve(n);
            Files.createDirectories(out.getParent());
            Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void copyTree(Path from, Path to, Set<String> excludes) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                String rel = from.relativize(f).toString().replace('\\', '/');
                String key = rel.replaceFirst("^com/dorririx/zmonitor2/", "");
                // Exclusions are paths below com/dorririx/zmonitor2/ naming a file or a folder:
                // "db" excludes db/Foo.kt but not dbx/Foo.kt.
                if (excludes.stream().anyMatch(x -> key.equals(x) || key.startsWith(x + "/"))) continue;
                Path out = to.resolve(rel);
                Files.createDirectories(out.getParent());
                Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse path order puts each child before its parent, so every directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
