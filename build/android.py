#!/usr/bin/env python3
"""The Android steps of the Maven build, called by exec-maven-plugin in generate-sources.

- Unpacks each AAR's classes.jar and libs/*.jar into target/classes (target/test-classes for
  the test-only AARs), since Maven puts no AAR on a class path.
- Compiles the AARs' res and src/main/res with Debian's aapt2 and links them with the manifest
  and src/main/assets into target/resources.ap_ (the file Robolectric loads). Every id is pinned
  to the committed R.java (--stable-ids); the build fails if a resource gets another id.
- Writes one R.java per AAR (its R.txt names, the linked values) into target/generated-sources/r.
- Makes the settings stand-in's TLS key (target/stand-in/tls.p12) and the trust store holding its
  certificate (trust.p12), which surefire hands the test JVM.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = os.path.join(ROOT, "src/main/java/org/amnezia/awg/R.java")
LSTAR = "0x01010647"  # android:attr/lStar (API 31), which androidx.core's res uses
NEWEST_API = 29  # framework-res.apk's level: res dirs for later levels are dropped


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode:
        sys.exit(f"{' '.join(cmd[:3])} failed:\n{r.stdout}{r.stderr}")


def unpack(aar_dir, classes_dir, res_root):
    libs = []
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            for entry in z.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    path = os.path.join(T, "aar-jars", name, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(z.read(entry))
                    with zipfile.ZipFile(path) as jar:
                        jar.extractall(classes_dir)
            manifest = z.read("AndroidManifest.xml").decode()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            rtxt = z.read("R.txt").decode() if "R.txt" in z.namelist() else ""
            res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
            if res_root is not None and res:
                z.extractall(os.path.join(res_root, name), res)
        libs.append((name, package, rtxt))
    return libs


def adjust_library_res(res):
    """What this aapt2 can't read: dirs for newer APIs, and Material's <macro>s."""
    for d in glob.glob(os.path.join(res, "*")):
        api = re.search(r"-v(\d+)$", os.path.basename(d))
        if api and int(api.group(1)) > NEWEST_API:
            shutil.rmtree(d)
    macros = {}
    macro = re.compile(r'\s*<macro name="([^"]+)">([^<]*)</macro>')
    files = glob.glob(os.path.join(res, "*", "*.xml"))
    for path in files:
        text = open(path, encoding="utf-8").read()
        found = macro.findall(text)
        if found:
            macros.update(found)
            open(path, "w", encoding="utf-8").write(macro.sub("", text))
    if macros:
        for path in files:
            text = open(path, encoding="utf-8").read()
            new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
            if new != text:
                open(path, "w", encoding="utf-8").write(new)


def lstar_stub():
    """A tiny 'android' package holding attr lStar, passed as a second -I."""
    stub = os.path.join(T, "lstar")
    os.makedirs(os.path.join(stub, "res/values"), exist_ok=True)
    open(os.path.join(stub, "res/values/attrs.xml"), "w").write(
        f'<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="{LSTAR}"/></resources>\n')
    open(os.path.join(stub, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    run("aapt2", "compile", "--dir", os.path.join(stub, "res"), "-o", os.path.join(stub, "res.zip"))
    out = os.path.join(stub, "lstar.apk")
    run("aapt2", "link", "-x", "-I", FRAMEWORK, "--manifest", os.path.join(stub, "AndroidManifest.xml"),
        "-o", out, os.path.join(stub, "res.zip"))
    return out


def committed_ids():
    """(type, name) -> id from the committed R.java; a style's field has _ where its name has '.'."""
    ids = {}
    text = open(APP_R, encoding="utf-8").read()
    for rtype, body in re.findall(r"public static final class (\w+) \{(.*?)\n  \}", text, re.S):
        if rtype == "styleable":
            continue
        for name, value in re.findall(r"public static int (\w+) = (\d+);", body):
            ids[(rtype, name)] = int(value)
    return ids


def linked_symbols(path):
    symbols = {}
    for line in open(path, encoding="utf-8"):
        kind, rtype, name, value = line.rstrip("\n").split(" ", 3)
        symbols[(rtype, name)] = (kind, value)
    return symbols


def write_library_r(package, rtxt, symbols):
    classes = {}
    for line in rtxt.splitlines():
        if not line.strip():
            continue
        kind, rtype, name, value = line.split(" ", 3)
        kind, value = symbols.get((rtype, name), (kind, "{ }" if kind == "int[]" else "0"))
        value = "{ " + value.strip("{} ") + " }" if kind == "int[]" else value
        classes.setdefault(rtype, []).append(f"    public static {kind} {name} = {value};")
    out = os.path.join(T, "generated-sources/r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w", encoding="utf-8") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for rtype, fields in classes.items():
            f.write(f"  public static final class {rtype} {{\n" + "\n".join(fields) + "\n  }\n")
        f.write("}\n")


def main():
    classes = os.path.join(T, "classes")
    libs = unpack(os.path.join(T, "aars"), classes, os.path.join(T, "aar-res"))
    unpack(os.path.join(T, "test-aars"), os.path.join(T, "test-classes"), None)

    flats = []
    for name, _, _ in libs:
        res = os.path.join(T, "aar-res", name, "res")
        if os.path.isdir(res):
            adjust_library_res(res)
            flat = os.path.join(T, "aar-res", name + ".zip")
            run("aapt2", "compile", "--dir", res, "-o", flat)
            flats.append(flat)
    app_flat = os.path.join(T, "app-res.zip")
    run("aapt2", "compile", "--dir", os.path.join(ROOT, "src/main/res"), "-o", app_flat)

    ids = committed_ids()
    stable = os.path.join(T, "stable-ids.txt")
    with open(stable, "w") as f:
        for (rtype, name), value in sorted(ids.items()):
            name = name.replace("_", ".") if rtype == "style" else name
            f.write(f"org.amnezia.awg:{rtype}/{name} = 0x{value:08x}\n")

    symbols_path = os.path.join(T, "R.txt")
    cmd = ["aapt2", "link", "-o", os.path.join(T, "resources.ap_"), "-I", FRAMEWORK, "-I", lstar_stub(),
           "--manifest", os.path.join(ROOT, "src/main/AndroidManifest.xml"), "--stable-ids", stable,
           "--auto-add-overlay", "--output-text-symbols", symbols_path]
    if os.path.isdir(os.path.join(ROOT, "src/main/assets")):
        cmd += ["-A", os.path.join(ROOT, "src/main/assets")]
    for flat in flats + [app_flat]:
        cmd += ["-R", flat]
    run(*cmd)

    symbols = linked_symbols(symbols_path)
    wrong = [f"{t}/{n}: linked {v} but R.java has 0x{ids[(t, n)]:08x}"
             for (t, n), (k, v) in symbols.items() if (t, n) in ids and int(v, 16) != ids[(t, n)]]
    if wrong:
        sys.exit("resource ids differ from R.java:\n" + "\n".join(wrong))

    for name, package, rtxt in libs:
        if rtxt.strip():
            write_library_r(package, rtxt, symbols)
    stand_in_tls(os.path.join(T, "stand-in"))


def stand_in_tls(out):
    os.makedirs(out, exist_ok=True)
    key, cert, trust = (os.path.join(out, n) for n in ("tls.p12", "tls.crt", "trust.p12"))
    if os.path.exists(trust):
        return
    common = ["-storetype", "PKCS12", "-storepass", "stand-in", "-noprompt"]
    run("keytool", "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", key, *common)
    run("keytool", "-exportcert", "-alias", "stand-in", "-rfc", "-file", cert, "-keystore", key, *common)
    run("keytool", "-importcert", "-alias", "stand-in", "-file", cert, "-keystore", trust, *common)


if __name__ == "__main__":
    main()
