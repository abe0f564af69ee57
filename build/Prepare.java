/*
 * Build step (run by exec-maven-plugin at generate-sources): unpacks the AARs' classes onto the class
 * path folder that build/aar-classes.jar names, makes their resources readable by Debian's aapt 1,
 * links the app's and the libraries' resources into one resource APK, writes R.java for the app's and
 * each library's package, and the config through which Robolectric finds the resources.
 *
 * java build/Prepare.java BASEDIR AARS_TXT ANDROID_ALL_JAR FRAMEWORK_RES_APK
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * All state is static: main sets base and target before anything else runs, and fixResources fills
 * defined before fixValues reads it, so the methods are only correct when called through main.
 */
public class Prepare {
    /** Own packages whose sources read a bare R. */
    static final String[] OWN_R = {"de.syrero.rain.core", "de.syrero.rain.core.config", "de.syrero.rain.core.widget",
            "de.syrero.rain.osm", "unnamed", "de.syrero.android.core.weather", "de.syrero.android.core.widget",
            "de.syrero.android.core.weatherwidget", "de.syrero.android.core.util", "de.syrero.android.core.config"};
    /** Libraries whose resources come first in aapt's -S order (each before the ones it depends on). */
    static final String[] FIRST = {"material-", "app-1", "preference-", "work-runtime-", "billing-", "play-services-",
            "firebase-", "library-", "appcompat-resources-", "appcompat-", "fragment-", "activity-", "core-1"};

    /**
     * Every output path is resolved from these two, so no other method may run before main assigns
     * them.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]);
        target = base.resolve("target");
        List<Path> aars = new ArrayList<>();
        // The AAR list is split on the platform path separator; each entry is trimmed and blank
        // ones, such as one left by a trailing separator, are dropped.
        for (String p : Files.readString(Paths.get(args[1])).trim().split(File.pathSeparator))
            if (!p.isBlank()) aars.add(Paths.get(p.trim()));
        // Sorting by rank and then by full path gives a fixed order: a file starting with
        // material- ranks 0, one starting with core-1 ranks 12, and unlisted libraries rank 13
        // among themselves by path. This order decides which class, macro and attr wins and the -S
        // order in link.
        aars.sort(Comparator.comparingInt((Path p) -> rank(p.getFileName().toString())).thenComparing(Path::toString));
        Path classes = target.resolve("aar-classes");
        Path unpacked = target.resolve("aar");
        Path fixed = target.resolve("aar-res");
        Path extra = target.resolve("android-extra.apk");
        // The stamp holds the sorted AAR paths, both tool arguments and the app's own formatted
        // attr names, since the rewritten library attrs depend on that set; a change to any of
        // them redoes the unpacking.
        String stamp = String.join("\n", aars.stream().map(Path::toString).toList()) + "\n" + args[2] + "\n" + args[3] + "\n" + ownAttrs();
        Path stampFile = target.resolve("aar.stamp");
        if (!Files.exists(stampFile) || !Files.readString(stampFile).equals(stamp)) {
            // The three output folders are cleared first, so files from a library no longer in the
            // list are not left behind.
            delete(classes); delete(unpacked); delete(fixed);
            for (Path aar : aars) {
                Path dir = unpacked.resolve(name(aar));
                unzip(aar, dir);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs")))
                    try (var s = Files.list(dir.resolve("libs"))) { s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add); }
                // unzipClasses keeps the first copy of each path, so for a class in two jars the
                // earlier AAR in sort order wins, and within one AAR classes.jar beats libs.
                for (Path jar : jars) unzipClasses(jar, classes);
            }
            fixResources(aars, unpacked, fixed);
            buildExtraAndroid(Paths.get(args[2]), Paths.get(args[3]), extra);
            // The stamp is written only after all steps succeed, so a failure leaves it absent or
            // still different and the work reruns on the next build.
            Files.writeString(stampFile, stamp);
        }
        // Linking runs on every build, even when the stamp matched.
        link(aars, unpacked, fixed, extra, Paths.get(args[3]));
    }

    /**
     * Prefixes are tried in array order and the first match wins, so appcompat-resources-X gets 8
     * rather than 9; names matching none get FIRST.length.
     */
    static int rank(String file) {
        for (int i = 0; i < FIRST.length; i++) if (file.startsWith(FIRST[i])) return i;
        return FIRST.length;
    }

    /**
     * Only a trailing .aar is removed; a name without it is returned unchanged.
     */
    static String name(Path aar) { return aar.getFileName().toString().replaceAll("\\.aar$", ""); }

    /**
     * A TreeSet joined with commas gives the same string for the same attrs regardless of file
     * walk order, which keeps the stamp comparison stable.
     */
    private static String ownAttrs() throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Set<String> attrs = new TreeSet<>();
        collectAttrs(f.newDocumentBuilder(), base.resolve("src/main/res"), attrs);
        return String.join(",", attrs);
    }

    // ---------------------------------------------------------------- files

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order visits children before their parent, so each directory is already empty
        // when its delete is attempted; failed deletes are ignored.
        try (var s = Files.walk(p)) { s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete()); }
    }

    static void unzip(Path zip, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path out = dir.resolve(e.getName()).normalize();
                // Entries whose normalized path leaves dir are skipped, as are directory entries,
                // since parents are created for each file; a later entry with the same name
                // replaces an earlier one.
                if (!out.startsWith(dir) || e.isDirectory()) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // Since && binds tighter than ||, this drops directories and every META-INF entry
                // except those under META-INF/services.
                if (e.isDirectory() || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/")) continue;
                Path out = dir.resolve(n).normalize();
                // Unlike unzip, an existing file is kept, so the first jar to write a path wins.
                if (!out.startsWith(dir) || Files.exists(out)) continue;
                Files.createDirectories(out.getParent());
                Files.copy(in, out);
            }
        }
    }

    /**
     * Stderr is merged into stdout and read fully before waitFor, so the child cannot stall on a
     * full pipe; a non-zero exit prints that output and throws, so the return value is always 0.
     */
    static int run(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        if (rc != 0) { System.err.println(out); throw new IllegalStateException("failed: " + String.join(" ", cmd)); }
        return rc;
    }

    // ---------------------------------------------------------------- resources aapt 1 can read

    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");

    /**
     * Works in two passes over the sorted AARs: the first gathers every macro and every formatted
     * attr name from all values files, the second rewrites each file into fixed, so a reference
     * can be resolved even when the defining library comes later in the order.
     */
    static void fixResources(List<Path> aars, Path unpacked, Path fixed) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        DocumentBuilder db = f.newDocumentBuilder();
        Map<String, String> macros = new HashMap<>();
        Set<String> attrs = new HashSet<>();
        // defined is static, so it is emptied here to keep names from an earlier call out.
        defined.clear();
        // the app's own attrs come first
        collectAttrs(db, base.resolve("src/main/res"), attrs);
        for (Path aar : aars) {
            Path res = unpacked.resolve(name(aar)).resolve("res");
            if (!Files.isDirectory(res)) continue;
            try (var s = Files.walk(res)) {
                // Only XML files in folders whose name starts with values are read, which includes
                // qualified ones such as values-v21.
                for (Path file : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).toList()) {
                    Document d = db.parse(file.toFile());
                    // A macro name defined twice keeps the text from the file read last.
                    for (Element m : elements(d.getDocumentElement(), "macro")) macros.put(m.getAttribute("name"), m.getTextContent().trim());
                    for (Element a : descendants(d.getDocumentElement(), "attr")) if (definesFormat(a)) defined.add(a.getAttribute("name"));
                }
            }
        }
        for (Path aar : aars) {
            Path res = unpacked.resolve(name(aar)).resolve("res");
            if (!Files.isDirectory(res)) continue;
            Path out = fixed.resolve(name(aar));
            try (var s = Files.walk(res)) {
                // Files are sorted so that the order in which attrs are first recorded, and thus
                // which definition keeps its format, is the same on every run.
                for (Path file : s.filter(Files::isRegularFile).sorted().toList()) {
                    Path dest = out.resolve(res.relativize(file).toString());
                    Files.createDirectories(dest.getParent());
                    String dirName = file.getParent().getFileName().toString();
                    // Non-XML files such as images are copied unchanged.
                    if (!file.toString().endsWith(".xml")) { Files.copy(file, dest); continue; }
                    if (dirName.startsWith("values")) {
                        Document d = db.parse(file.toFile());
                        fixValues(d, macros, attrs);
                        write(d, dest);
                    } else {
                        String text = Files.readString(file);
                        // An unknown macro name is left as written because the default is the
                        // whole match; quoteReplacement keeps a $ or backslash in a value literal.
                        text = MACRO_REF.matcher(text).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                        // Every quoted @id/ reference becomes @+id/, so aapt creates the id where
                        // it is used even if no values file declares it.
                        text = text.replace("\"@id/", "\"@+id/");
                        Files.writeString(dest, text);
                    }
                }
            }
        }
    }

    /** Attrs that some library defines with a format. */
    static final Set<String> defined = new HashSet<>();

    static void collectAttrs(DocumentBuilder db, Path res, Set<String> attrs) throws Exception {
        if (!Files.isDirectory(res)) return;
        try (var s = Files.walk(res)) {
            for (Path file : s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).toList()) {
                for (Element a : descendants(db.parse(file.toFile()).getDocumentElement(), "attr"))
                    if (definesFormat(a)) attrs.add(a.getAttribute("name"));
            }
        }
    }

    /**
     * An attr counts as a definition when it has a format attribute or a direct enum or flag
     * child; a bare attr with only a name is a reference.
     */
    static boolean definesFormat(Element a) {
        return a.hasAttribute("format") || !elements(a, "enum").isEmpty() || !elements(a, "flag").isEmpty();
    }

    static void fixValues(Document d, Map<String, String> macros, Set<String> attrs) {
        Element root = d.getDocumentElement();
        // elements returns a separate list, so removing or replacing children of root inside the
        // loop does not skip siblings.
        for (Element e : elements(root, null)) {
            String tag = e.getTagName();
            switch (tag) {
                case "macro", "overlayable", "staging-public-group", "staging-public-group-final", "public", "public-group" -> root.removeChild(e);
                // An id element becomes an equivalent item with type id and the same name.
                case "id" -> { Element i = d.createElement("item"); i.setAttribute("type", "id"); i.setAttribute("name", e.getAttribute("name")); root.replaceChild(i, e); }
                case "dimen" -> {
                    // A dimen whose text ends in %, such as 50%, becomes a dimen item with format
                    // fraction.
                    if (e.getTextContent().trim().endsWith("%")) {
                        Element i = d.createElement("item"); i.setAttribute("type", "dimen"); i.setAttribute("name", e.getAttribute("name"));
                        i.setAttribute("format", "fraction"); i.setTextContent(e.getTextContent().trim()); root.replaceChild(i, e);
                    }
                }
                case "attr" -> {
                    boolean had = definesFormat(e);
                    fixAttr(e, attrs);
                    // The attr is removed when it lost its format here because an earlier
                    // definition claimed the name, or when it never had one and some library
                    // defines that name with a format; a bare attr that nothing defines stays.
                    if (!definesFormat(e) && (had || defined.contains(e.getAttribute("name")))) root.removeChild(e);
                }
                case "declare-styleable" -> {
                    Set<String> seen = new HashSet<>();
                    for (Element a : elements(e, "attr")) {
                        // A second attr of the same name in one styleable is removed; later ones
                        // keep their place but may lose their format through fixAttr.
                        if (!seen.add(a.getAttribute("name"))) { e.removeChild(a); continue; }
                        fixAttr(a, attrs);
                    }
                }
                default -> { }
            }
        }
        // Macro references are replaced after the structural changes, in every text node left in
        // the document.
        replaceMacros(root, macros);
    }

    static void fixAttr(Element a, Set<String> attrs) {
        String n = a.getAttribute("name");
        // Returns untouched when the attr has no format, or when its name has no android: prefix
        // and was not yet recorded, in which case add records it; so only the first definition of
        // a name keeps its format, and android: attrs always lose it. Example: a second library
        // defining an already recorded attr gets a bare attr.
        if (!definesFormat(a) || !n.startsWith("android:") && attrs.add(n)) return;
        a.removeAttribute("format");
        while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
    }

    static void replaceMacros(Node n, Map<String, String> macros) {
        if (n.getNodeType() == Node.TEXT_NODE) {
            String v = n.getNodeValue();
            if (v.contains("@macro/")) n.setNodeValue(MACRO_REF.matcher(v).replaceAll(m -> Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group()))));
        }
        // Recurses into every child, so text at any depth is covered.
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) replaceMacros(c, macros);
    }

    /**
     * Only direct element children are returned; a null tag matches all of them.
     */
    static List<Element> elements(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element e && (tag == null || e.getTagName().equals(tag))) out.add(e);
        return out;
    }

    /**
     * Unlike elements, getElementsByTagName matches at any depth, so attrs nested inside
     * declare-styleable are included.
     */
    static List<Element> descendants(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList l = parent.getElementsByTagName(tag);
        for (int i = 0; i < l.getLength(); i++) out.add((Element) l.item(i));
        return out;
    }

    static void write(Document d, Path dest) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        t.transform(new DOMSource(d), new StreamResult(dest.toFile()));
    }

    // ---------------------------------------------------------------- public SDK-35 resources framework-res 29 lacks

    static void buildExtraAndroid(Path androidAll, Path frameworkRes, Path apk) throws Exception {
        Set<String> known = new HashSet<>();
        Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes.toString()).redirectErrorStream(true).start();
        // Matches lines of the aapt resource dump, recording each framework resource as type/name,
        // such as attr/colorAccent.
        Pattern spec = Pattern.compile("spec resource 0x[0-9a-f]+ android:([a-z]+)/([A-Za-z0-9_.]+):");
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                if (m.find()) known.add(m.group(1) + "/" + m.group(2));
            }
        }
        // The exit code is checked only after the output is read to its end, so the process cannot
        // block on its output pipe.
        if (p.waitFor() != 0) throw new IllegalStateException("failed: aapt dump resources " + frameworkRes);
        StringBuilder values = new StringBuilder("<resources>\n"), pub = new StringBuilder("<resources>\n");
        // A null parent confines loading to the android-all jar, and forName with false loads each
        // R class without running its initializers.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{androidAll.toUri().toURL()}, null)) {
            for (String type : List.of("attr", "id", "color", "dimen", "string", "style", "drawable", "integer", "bool", "array")) {
                Class<?> c = Class.forName("android.R$" + type, false, cl);
                Map<Integer, Integer> codes = new HashMap<>();
                for (var fld : c.getFields()) if (fld.getType() == int.class) codes.merge(fld.getInt(null) >>> 16, 1, Integer::sum);
                // Counts fields by the upper 16 bits of their id and keeps the most common value,
                // so fields of a given R class that carry another package or type part are
                // skipped.
                int code = Collections.max(codes.entrySet(), Map.Entry.comparingByValue()).getKey();
                for (var fld : c.getFields()) {
                    if (fld.getType() != int.class || fld.getInt(null) >>> 16 != code) continue;
                    // Style fields use underscores where resource names use dots, so a field
                    // Theme_Material becomes Theme.Material.
                    String n = fld.getName(), res = type.equals("style") ? n.replace('_', '.') : n;
                    if (known.contains(type + "/" + res)) continue;
                    int id = fld.getInt(null);
                    // The public entry pins each added resource to the same id that android-all's
                    // R has.
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, res, id));
                    values.append(switch (type) {
                        // lStar gets float; every other added attr gets a broad format union so
                        // any value type is accepted.
                        case "attr" -> "  <attr name=\"" + res + "\" format=\"" + (res.equals("lStar") ? "float" : "reference|string|integer|boolean|color|float|dimension|fraction") + "\"/>\n";
                        case "id" -> "  <item type=\"id\" name=\"" + res + "\"/>\n";
                        case "color" -> "  <color name=\"" + res + "\">#ff808080</color>\n";
                        case "dimen" -> "  <dimen name=\"" + res + "\">0dp</dimen>\n";
                        case "string" -> "  <string name=\"" + res + "\">" + res + "</string>\n";
                        case "style" -> "  <style name=\"" + res + "\" parent=\"\"/>\n";
                        case "drawable" -> "  <drawable name=\"" + res + "\">#00000000</drawable>\n";
                        case "integer" -> "  <integer name=\"" + res + "\">0</integer>\n";
                        case "bool" -> "  <bool name=\"" + res + "\">false</bool>\n";
                        default -> "  <array name=\"" + res + "\"/>\n";
                    });
                }
            }
        }
        Path dir = target.resolve("android-extra");
        // The source folder is rebuilt from scratch so only resources from this run end up in the
        // APK.
        delete(dir);
        Files.createDirectories(dir.resolve("res/values"));
        Files.writeString(dir.resolve("res/values/values.xml"), values + "</resources>\n");
        Files.writeString(dir.resolve("res/values/public.xml"), pub + "</resources>\n");
        // The manifest declares package android so the added resources sit in that package
        // alongside framework-res.
        Files.writeString(dir.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        run(List.of("aapt", "package", "-f", "-x", "-M", dir.resolve("AndroidManifest.xml").toString(),
                "-S", dir.resolve("res").toString(), "-F", apk.toString()));
    }

    // ---------------------------------------------------------------- linking and R

    static void link(List<Path> aars, Path unpacked, Path fixed, Path extra, Path frameworkRes) throws Exception {
        Path gen = target.resolve("generated-sources/r");
        Path symbols = target.resolve("r-symbols");
        // The generated R folder is cleared each run so R classes of packages that were removed do
        // not remain.
        delete(gen);
        Files.createDirectories(gen);
        Files.createDirectories(symbols);
        Path apk = target.resolve("resources.ap_");
        // The app's res comes first and the libraries follow in rank order; aapt 1 gives earlier
        // -S folders precedence, and --auto-add-overlay lets later folders add resources the
        // earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-S", base.resolve("src/main/res").toString()));
        // Only AARs that had a res folder received an output folder in fixResources.
        for (Path aar : aars) if (Files.isDirectory(fixed.resolve(name(aar)))) { cmd.add("-S"); cmd.add(fixed.resolve(name(aar)).toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        // The extra APK is included before framework-res, so public SDK resources missing there
        // still resolve.
        cmd.addAll(List.of("-I", extra.toString(), "-I", frameworkRes.toString(), "-J", gen.toString(),
                "--output-text-symbols", symbols.toString(), "-F", apk.toString()));
        run(cmd);
        Map<String, String> merged = new LinkedHashMap<>();
        for (String l : Files.readAllLines(symbols.resolve("R.txt"))) {
            String[] w = l.split(" ", 4);
            // An R.txt line such as int attr foo 0x7f010000 is keyed as attr foo; the map keeps
            // file order and the whole line.
            if (w.length == 4) merged.put(w[1] + " " + w[2], l);
        }
        // Each own package receives an R with every merged key.
        for (String pkg : OWN_R) writeR(gen, pkg, merged.keySet(), merged);
        Set<String> done = new HashSet<>(List.of(OWN_R));
        // Marking the own packages and the custom package as done means an AAR with one of them,
        // or a package already written, gets no second R.
        done.add("de.syrero.rain.usa");
        for (Path aar : aars) {
            Path dir = unpacked.resolve(name(aar));
            Path rtxt = dir.resolve("R.txt"), manifest = dir.resolve("AndroidManifest.xml");
            if (!Files.exists(rtxt) || !Files.exists(manifest)) continue;
            // The first package attribute in the AAR's manifest names its R package.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
            if (!m.find() || !done.add(m.group(1))) continue;
            List<String> keys = new ArrayList<>();
            for (String l : Files.readAllLines(rtxt)) {
                String[] w = l.split(" ", 4);
                if (w.length == 4) keys.add(w[1] + " " + w[2]);
            }
            // The library's R lists only its own keys, but values come from the merged symbols so
            // they match the linked APK.
            writeR(gen, m.group(1), keys, merged);
        }
        Path cfg = target.resolve("generated-test-resources/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Points the test runtime at the app manifest, the linked resource APK and the package
        // whose R it should use.
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + apk + "\nandroid_custom_package=de.syrero.rain.usa\n");
    }

    static void writeR(Path gen, String pkg, Collection<String> keys, Map<String, String> merged) throws IOException {
        // A TreeMap sorts the nested classes by type name; entries within a type keep the order of
        // keys.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String key : keys) {
            String[] k = key.split(" ");
            String line = merged.get(key);
            // For a styleable key, merged data decides whether it is an array; without it, a name
            // with no underscore is taken as the array and one with an underscore as an index, so
            // Foo becomes int[] and Foo_bar int.
            boolean array = key.startsWith("styleable ") && (line != null ? line.startsWith("int[]") : !k[1].contains("_"));
            String value;
            if (line != null) value = line.split(" ", 4)[3];
            else value = array ? "{ }" : "0";
            // An array whose value is not a brace list is left out so the generated source still
            // compiles.
            if (array && !value.startsWith("{")) continue;
            types.computeIfAbsent(k[0], t -> new StringBuilder())
                    .append("    public static final ").append(array ? "int[] " : "int ").append(k[1]).append(" = ")
                    .append(array ? "new int[] " : "").append(value).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        types.forEach((t, body) -> src.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
        src.append("}\n");
        // The file path mirrors the package, as javac expects for generated sources.
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src);
    }
}
