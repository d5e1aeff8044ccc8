#!/usr/bin/env python3
"""Unpacks the libraries that Coursier fetched into target/classes, gives each AAR with resources
the R class that its code loads, and packs the app's own resources with aapt for Robolectric."""
import io, pathlib, re, subprocess, zipfile

classes, sources = pathlib.Path("target/classes"), pathlib.Path("target/library-r")
next_id = 0x7f000001
for path in sorted(p for p in pathlib.Path("target/deps").rglob("*") if p.suffix in (".jar", ".aar")):
    library = zipfile.ZipFile(path)
    if path.suffix == ".jar":
        library.extractall(classes)
        continue
    names = library.namelist()
    if "classes.jar" in names:
        zipfile.ZipFile(io.BytesIO(library.read("classes.jar"))).extractall(classes)
    table = library.read("R.txt").decode().split("\n") if "R.txt" in names else []
    groups = {}
    for line in filter(None, table):
        kind, group, name, value = line.split(" ", 3)
        if kind == "int":
            value, next_id = hex(next_id), next_id + 1
        groups.setdefault(group, []).append(f"public static {kind} {name} = {value};\n")
    if groups:
        package = re.search(r'package="([^"]+)"', library.read("AndroidManifest.xml").decode())[1]
        out = sources / package.replace(".", "/") / "R.java"
        out.parent.mkdir(parents=True, exist_ok=True)
        out.write_text(f"package {package};\npublic final class R {{\n" + "".join(
            f"public static final class {group} {{\n{''.join(fields)}}}\n" for group, fields in groups.items()) + "}\n")
subprocess.run(["javac", "-nowarn", "-d", classes, *sources.rglob("R.java")], check=True)
subprocess.run(["aapt", "package", "-f", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", "target/paralympics.ap_"], check=True)
