#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (Debian's aapt v1, no Gradle).

Usage: android-build.py <target dir> <framework-res.apk> <android-all.jar>

1. Unpacks the classes of every AAR (target/android/*-aars.txt, written by dependency:build-classpath)
   into target/classes, or target/test-classes for test-only AARs.
2. Copies each AAR's res/ and rewrites what only aapt2 understands into aapt v1's form.
3. Compiles AndroidManifest.xml, src/main/res and the AAR resources with aapt into
   target/android/resources.ap_ (the binary resources Robolectric reads).
4. Writes each library's R class from its R.txt with the final ids (the app's own R.java is
   hand-written and pinned by res/values/public.xml).
5. Writes com/android/tools/test_config.properties for Robolectric.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

target, framework_res = sys.argv[1], sys.argv[2]
base = os.path.dirname(target)
work = os.path.join(target, "android")
os.makedirs(work, exist_ok=True)


def aar_list(name):
    path = os.path.join(work, name)
    text = open(path).read().strip() if os.path.exists(path) else ""
    return [p for p in text.split(os.pathsep) if p]


main_aars = aar_list("main-aars.txt")
test_aars = [p for p in aar_list("all-aars.txt") if p not in main_aars]


def unpack_classes(aar, out):
    stamp = os.path.join(out, ".aar-" + os.path.basename(aar))
    if os.path.exists(stamp):
        return
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            tmp = os.path.join(work, "tmp.jar")
            with open(tmp, "wb") as f:
                f.write(z.read(name))
            with zipfile.ZipFile(tmp) as jar:
                for entry in jar.namelist():
                    # Kotlin finds top-level functions (core-ktx's isGone, ...) through *.kotlin_module.
                    if (entry.startswith("META-INF/") and not entry.endswith(".kotlin_module")) or entry.endswith("/"):
                        continue
                    dest = os.path.join(out, entry)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    with open(dest, "wb") as f:
                        f.write(jar.read(entry))
    open(stamp, "w").close()


for aar in main_aars:
    unpack_classes(aar, os.path.join(target, "classes"))
for aar in test_aars:
    unpack_classes(aar, os.path.join(target, "test-classes"))

# --- library resources, rewritten for aapt v1 ---------------------------------------------------
lib_root = os.path.join(work, "libres")
shutil.rmtree(lib_root, ignore_errors=True)
libraries = []  # (package, R.txt text, res dir or None)
for aar in main_aars:
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        manifest = z.read("AndroidManifest.xml").decode()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        rtxt = z.read("R.txt").decode() if "R.txt" in names else ""
        res_entries = [n for n in names if n.startswith("res/") and not n.endswith("/")]
        res_dir = None
        if res_entries:
            res_dir = os.path.join(lib_root, name)
            for entry in res_entries:
                dest = os.path.join(res_dir, entry[len("res/"):])
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                with open(dest, "wb") as f:
                    f.write(z.read(entry))
    libraries.append((package, rtxt, res_dir))

res_dirs = [d for _, _, d in libraries if d]
xml_files = [f for d in res_dirs for f in glob.glob(os.path.join(d, "*", "*.xml"))]

# Macros (aapt2 only) are replaced by their values wherever they are referenced.
macros = {}
for f in xml_files:
    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
        macros[m.group(1)] = m.group(2).strip()


def expand_macros(text):
    for _ in range(5):
        text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
    return text


declared_ids, referenced_ids = set(), set()
inline_count = [0]


def extract_inline(path, text):
    """<aapt:attr name="x"><drawable/></aapt:attr> becomes a separate file referenced by x."""
    pattern = re.compile(r'<aapt:attr name="([^"]+)">\s*(<(\w[\w.-]*)[\s\S]*?</\3>|<\w[^>]*/>)\s*</aapt:attr>')
    folder = os.path.dirname(path)
    res_dir = os.path.dirname(folder)
    stem = os.path.splitext(os.path.basename(path))[0]
    while True:
        match = pattern.search(text)
        if not match:
            return text
        attr, body, tag = match.group(1), match.group(2), match.group(3)
        kind = "animator" if tag in ("objectAnimator", "set", "animator", "propertyValuesHolder") else (
            "interpolator" if "Interpolator" in (tag or "") or tag == "pathInterpolator" else "drawable")
        inline_count[0] += 1
        new_name = f"{stem}__inline_{inline_count[0]}"
        namespaces = ' xmlns:android="http://schemas.android.com/apk/res/android"' \
                     ' xmlns:aapt="http://schemas.android.com/aapt"'
        body = re.sub(r"^<(\w[\w.-]*)", lambda m: "<" + m.group(1) + namespaces, body, count=1)
        os.makedirs(os.path.join(res_dir, kind), exist_ok=True)
        with open(os.path.join(res_dir, kind, new_name + ".xml"), "w", encoding="utf-8") as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n' + extract_inline(os.path.join(res_dir, kind, new_name + ".xml"), body))
        owner_start = text.rfind("<", 0, match.start())
        while text[owner_start + 1] == "/" or text[owner_start + 1] == "!":
            owner_start = text.rfind("<", 0, owner_start)
        text = text[:match.start()] + text[match.end():]
        insert_at = text.find(" ", owner_start)
        text = text[:insert_at] + f' {attr}="@{kind}/{new_name}"' + text[insert_at:]


for f in xml_files:
    text = open(f, encoding="utf-8").read()
    original = text
    if "values" in os.path.basename(os.path.dirname(f)):
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
        text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
        declared_ids.update(re.findall(r'<item name="([^"]+)" type="id"', text))
    text = expand_macros(text)
    if "<aapt:attr" in text:
        text = extract_inline(f, text)
    referenced_ids.update(re.findall(r'(?<!\+)@id/([A-Za-z0-9_]+)', text))
    if text != original:
        with open(f, "w", encoding="utf-8") as out:
            out.write(text)

missing_ids = sorted(referenced_ids - declared_ids)
if missing_ids and res_dirs:
    os.makedirs(os.path.join(res_dirs[0], "values"), exist_ok=True)
    with open(os.path.join(res_dirs[0], "values", "aapt1_ids.xml"), "w") as f:
        f.write("<resources>\n" + "".join(f'    <item name="{i}" type="id"/>\n' for i in missing_ids) + "</resources>\n")

# --- framework resources newer than the framework-res.apk that aapt links against ---------------
android_all = sys.argv[3]
dump = subprocess.run(["aapt", "dump", "resources", framework_res], capture_output=True, text=True).stdout
framework_names = set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/\w+):", dump))
wanted = set()
for f in xml_files:
    text = open(f, encoding="utf-8").read()
    wanted.update("attr/" + n for n in re.findall(r"\sandroid:(\w+)=", text))
    wanted.update("attr/" + n for n in re.findall(r'name="android:(\w+)"', text))
    wanted.update(f"{t}/{n}" for t, n in re.findall(r"[@?]android:(\w+)/(\w+)", text))
missing = sorted(wanted - framework_names)
by_type = {}
for entry in missing:
    kind, name = entry.split("/")
    by_type.setdefault(kind, []).append(name)
extra_res = os.path.join(work, "framework-extra", "res", "values")
shutil.rmtree(os.path.dirname(os.path.dirname(extra_res)), ignore_errors=True)
os.makedirs(extra_res)
values, publics = [], []
for kind, names in sorted(by_type.items()):
    constants = subprocess.run(["javap", "-constants", "-cp", android_all, f"android.R${kind}"],
                               capture_output=True, text=True).stdout
    ids = dict(re.findall(r"public static final int (\w+) = (-?\d+);", constants))
    for name in names:
        if name not in ids:
            continue
        publics.append(f'    <public type="{kind}" name="{name}" id="0x{int(ids[name]) & 0xffffffff:08x}"/>')
        if kind == "attr":
            values.append(f'    <attr name="{name}" format="reference|color|dimension|float|integer|string|boolean|fraction"/>')
        elif kind == "color":
            values.append(f'    <color name="{name}">#ff808080</color>')
        else:
            values.append(f'    <item type="{kind}" name="{name}">0</item>')
with open(os.path.join(extra_res, "values.xml"), "w") as f:
    f.write("<resources>\n" + "\n".join(values + publics) + "\n</resources>\n")
extra_dir = os.path.dirname(os.path.dirname(extra_res))
with open(os.path.join(extra_dir, "AndroidManifest.xml"), "w") as f:
    f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
extra_apk = os.path.join(work, "framework-extra.apk")
subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(extra_dir, "AndroidManifest.xml"),
                "-S", os.path.join(extra_dir, "res"), "-I", framework_res, "-F", extra_apk], check=True)

# --- the app's resources ------------------------------------------------------------------------
gen = os.path.join(work, "gen")
symbols = os.path.join(work, "symbols")
for folder in (gen, symbols):
    os.makedirs(folder, exist_ok=True)
resources_apk = os.path.join(work, "resources.ap_")
command = ["aapt", "package", "-f", "--auto-add-overlay", "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-S", os.path.join(base, "src/main/res")]
for folder in res_dirs:
    command += ["-S", folder]
command += ["-I", extra_apk, "-I", framework_res, "-J", gen, "--output-text-symbols", symbols, "-F", resources_apk]
result = subprocess.run(command, capture_output=True, text=True)
errors = [line for line in result.stderr.splitlines() if "error" in line.lower()]
if result.returncode != 0:
    sys.exit("aapt failed:\n" + "\n".join(errors or result.stderr.splitlines()[-20:]))

# --- library R classes with the final ids -------------------------------------------------------
final = {}
for line in open(os.path.join(symbols, "R.txt")):
    parts = line.split(None, 3)
    if len(parts) == 4:
        final[(parts[1], parts[2])] = (parts[0], parts[3].strip())
r_root = os.path.join(target, "generated-sources", "library-r")
shutil.rmtree(r_root, ignore_errors=True)
for package, rtxt, _ in libraries:
    if package == "pro.zallatia.vpn" or not rtxt.strip():
        continue
    classes = {}
    for line in rtxt.splitlines():
        parts = line.split(None, 3)
        if len(parts) == 4 and (parts[1], parts[2]) in final:
            kind, value = final[(parts[1], parts[2])]
            classes.setdefault(parts[1], []).append(f"        public static final {kind} {parts[2]} = {value};")
    folder = os.path.join(r_root, *package.split("."))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, "R.java"), "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for kind, fields in sorted(classes.items()):
            f.write(f"    public static final class {kind} {{\n" + "\n".join(fields) + "\n    }\n")
        f.write("}\n")

# --- the app's own ids must be the ones the hand-written R.java gives ---------------------------
hand_written = open(os.path.join(base, "src/main/java/pro/zallatia/vpn/R.java")).read()
drift = []
for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", hand_written, re.S):
    for name, value in re.findall(r"int (\w+) = (\d+);", body):
        compiled = final.get((kind, name))
        if compiled is None or int(compiled[1], 16) != int(value):
            drift.append(f"R.{kind}.{name} = {value}, compiled {compiled and compiled[1]}")
if drift:
    sys.exit("resource ids drifted from R.java (pin them in res/values/public.xml):\n" + "\n".join(drift))

# --- Robolectric's view of the build -----------------------------------------------------------
config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_resource_apk={resources_apk}\n"
            f"android_merged_manifest={os.path.join(base, 'src/main/AndroidManifest.xml')}\n"
            "android_custom_package=pro.zallatia.vpn\n")
