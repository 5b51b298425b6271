#!/usr/bin/env python3
"""Android part of the Maven build (run in generate-sources by the exec plugin).

Unpacks the AARs that dependency:copy-dependencies put in <out>/aars (classes.jar and libs/*.jar into
target/classes, Robolectric's own AARs from <out>/test-aars into <out>/test-classes), merges the
library manifests into the app manifest, links src/main/res with every AAR's res through Debian's
aapt v1 against the framework-res.apk of the android-framework-res package, and writes the R
classes: the app's, com.solreto.pdfreader's and one per AAR package.

usage: android.py <project dir> <out dir> <app package>
"""
import glob, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"
EXTRA_R_PACKAGES = ["com.solreto.pdfreader"]

project, out, app_package = sys.argv[1:4]
main = os.path.join(project, "src", "main")
classes = os.path.join(project, "target", "classes")
gen = os.path.join(project, "target", "generated-sources", "r")


def unpack(aar, dest, jar_dest, fix_res):
    """Unzips one AAR into dest and its jars into jar_dest."""
    if os.path.isdir(dest):
        return
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(jar_dest, [n for n in z.namelist() if not n.startswith("META-INF/")])
    if fix_res:
        fix_resources(os.path.join(dest, "res"))


def fix_resources(res):
    """Rewrites the newer resource syntax that aapt v1 rejects."""
    for path in glob.glob(os.path.join(res, "*", "*.xml")):
        text = original = open(path, encoding="utf-8").read()
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
            text = re.sub(r"<attr\b[^>]*name=\"android:[^>]*>",
                          lambda m: re.sub(r"\s+format=\"[^\"]*\"", "", m.group(0)), text)
        else:
            text = re.sub(r"\"@id/", "\"@+id/", text)
        if text != original:
            open(path, "w", encoding="utf-8").write(text)


def package_of(manifest):
    return ET.parse(manifest).getroot().get("package")


def merge_manifests(app_manifest, libraries, target):
    """Adds the permissions and <application> entries of the library manifests to the app's."""
    ET.register_namespace("android", ANDROID)
    ET.register_namespace("tools", "http://schemas.android.com/tools")
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    application = root.find("application")
    names = {(e.tag, e.get("{%s}name" % ANDROID)): e for e in list(root) + list(application)}
    for manifest in libraries:
        text = open(manifest, encoding="utf-8").read().replace("${applicationId}", app_package)
        lib = ET.fromstring(text)
        lib_package = lib.get("package")
        entries = [e for e in lib if e.tag == "uses-permission"]
        lib_application = lib.find("application")
        if lib_application is not None:
            entries += list(lib_application)
        for entry in entries:
            name = entry.get("{%s}name" % ANDROID)
            if name and name.startswith("."):
                entry.set("{%s}name" % ANDROID, lib_package + name)
                name = lib_package + name
            if (entry.tag, name) in names:
                # The same component in several libraries (e.g. Firebase's ComponentDiscoveryService)
                # gathers every library's meta-data.
                known = names[(entry.tag, name)]
                for child in entry:
                    if child.get("{%s}name" % ANDROID) not in [c.get("{%s}name" % ANDROID) for c in known]:
                        known.append(child)
                continue
            names[(entry.tag, name)] = entry
            if entry.tag == "uses-permission":
                root.insert(list(root).index(application), entry)
            else:
                application.append(entry)
    tree.write(target, encoding="utf-8", xml_declaration=True)


def aapt(manifest, res_dirs, assets, gen_dir, symbols, apk):
    os.makedirs(gen_dir, exist_ok=True)
    os.makedirs(symbols, exist_ok=True)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
               "-J", gen_dir, "--output-text-symbols", symbols, "-F", apk]
    for res in res_dirs:
        command += ["-S", res]
    if os.path.isdir(assets):
        command += ["-A", assets]
    subprocess.run(command, check=True)
    return read_symbols(os.path.join(symbols, "R.txt"))


def read_symbols(path):
    """R.txt lines keyed by (type, name)."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def public_overlay(symbols, dest):
    """Pins every type but attr to a type id from 0x02, so that 0x01 stays empty (aapt v1 wants
    attr or nothing there) while the app's public.xml keeps attr at 0x04."""
    types = []
    for (kind, name) in symbols:
        if kind not in types and kind not in ("attr", "styleable"):
            types.append(kind)
    free = [i for i in range(2, 0x30) if i != 4]
    lines = []
    for type_id, kind in zip(free, sorted(types)):
        # R.txt spells "A.B" styles as A_B, so a style is pinned by a name without either.
        name = min((n for (k, n) in symbols if k == kind), key=lambda n: (kind == "style" and "_" in n, n))
        lines.append('    <public type="%s" name="%s" id="0x7f%02x0000"/>' % (kind, name, type_id))
    os.makedirs(os.path.join(dest, "values"), exist_ok=True)
    with open(os.path.join(dest, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n%s\n</resources>\n" % "\n".join(lines))


def write_r(package, symbols, wanted):
    """One R class holding the wanted (type, name) pairs with the app's final values."""
    by_type = {}
    for key in wanted:
        if key in symbols:
            by_type.setdefault(key[0], []).append(key)
    body = []
    for kind in sorted(by_type):
        body.append("    public static final class %s {" % kind)
        for key in sorted(by_type[kind]):
            java_type, value = symbols[key]
            if java_type == "int[]":
                value = "{ %s }" % value.strip("{} ")
            body.append("        public static final %s %s = %s;" % (java_type, key[1], value))
        body.append("    }")
    path = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write("package %s;\n\npublic final class R {\n%s\n}\n" % (package, "\n".join(body)))


def stamp_of(paths):
    digest = hashlib.sha1()
    for top in paths:
        for base, _, files in sorted(os.walk(top)):
            for name in sorted(files):
                path = os.path.join(base, name)
                digest.update(("%s %d %d\n" % (path, os.path.getmtime(path), os.path.getsize(path))).encode())
    digest.update(open(__file__, "rb").read())
    return digest.hexdigest()


def main_build():
    aars = sorted(glob.glob(os.path.join(out, "aars", "*.aar")))
    unpacked = []
    for aar in aars:
        dest = os.path.join(out, "aar", os.path.basename(aar)[:-4])
        unpack(aar, dest, classes, True)
        unpacked.append(dest)
    for aar in sorted(glob.glob(os.path.join(out, "test-aars", "*.aar"))):
        unpack(aar, os.path.join(out, "aar-test", os.path.basename(aar)[:-4]),
               os.path.join(out, "test-classes"), False)

    stamp_file = os.path.join(out, "resources.stamp")
    stamp = stamp_of([main, os.path.join(out, "aars")])
    if os.path.isfile(stamp_file) and open(stamp_file).read() == stamp and os.path.isdir(gen):
        return

    manifest = os.path.join(out, "AndroidManifest.xml")
    merge_manifests(os.path.join(main, "AndroidManifest.xml"),
                    [os.path.join(d, "AndroidManifest.xml") for d in unpacked], manifest)
    library_res = [os.path.join(d, "res") for d in unpacked if os.path.isdir(os.path.join(d, "res"))]

    # First link without public ids, to learn every type; then link with them pinned.
    staging = os.path.join(out, "res-staging")
    shutil.rmtree(staging, ignore_errors=True)
    shutil.copytree(os.path.join(main, "res"), staging,
                    ignore=lambda d, names: ["public.xml"] if d.endswith("values") else [])
    first = aapt(manifest, [staging] + library_res, "", os.path.join(out, "gen-first"),
                 os.path.join(out, "symbols-first"), os.path.join(out, "first.ap_"))
    overlay = os.path.join(out, "res-public")
    public_overlay(first, overlay)

    shutil.rmtree(gen, ignore_errors=True)
    symbols = aapt(manifest, [os.path.join(main, "res"), overlay] + library_res,
                   os.path.join(main, "assets"), gen, os.path.join(out, "symbols"),
                   os.path.join(out, "resources.ap_"))
    for package in EXTRA_R_PACKAGES:
        write_r(package, symbols, symbols.keys())
    packages = {}
    for d in unpacked:
        r_txt = os.path.join(d, "R.txt")
        package = package_of(os.path.join(d, "AndroidManifest.xml"))
        if os.path.isfile(r_txt) and package != app_package:
            packages.setdefault(package, set()).update(read_symbols(r_txt).keys())
    for package, wanted in packages.items():
        write_r(package, symbols, wanted)
    open(stamp_file, "w").write(stamp)


main_build()
