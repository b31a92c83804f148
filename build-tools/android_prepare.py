#!/usr/bin/env python3
"""Prepares an Android module for a plain Maven build (run in generate-sources).

Usage: android_prepare.py <module dir> <build dir> <app package>

1. Unzips each AAR that maven-dependency-plugin copied to <build dir>/aars and puts the classes of
   its classes.jar and libs/*.jar into <build dir>/classes, where javac and the tests find them.
2. Runs Debian's aapt over the module's res/ and every AAR's res/, making R for the app and for each
   AAR package, and the resource table <build dir>/resources.ap_.
3. Writes com/android/tools/test_config.properties, which points Robolectric at that table and at
   the module's manifest.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unzip_jar(data, target):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            # Kotlin finds a library's top-level functions (e.g. core-ktx) by its .kotlin_module file.
            if name.endswith('/') or (name.startswith('META-INF/') and not name.endswith('.kotlin_module')):
                continue
            path = os.path.join(target, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as out:
                out.write(jar.read(name))


ATTR = re.compile(r'<attr\s+([^>]*?)(/>|>(.*?)</attr>)', re.S)
STYLEABLE = re.compile(r'(<declare-styleable\b.*?</declare-styleable>)', re.S)


NEWER_THAN_FRAMEWORK = ['lStar']
# Their framework ids (API 31+), which the AndroidX classes read through R.styleable fields of the
# styleables that lost them: put back into R after aapt, at the sorted place in each array.
NEWER_IN_STYLEABLES = {'ColorStateListItem': ('lStar', 0x01010647)}


def restore_newer_attrs(generated):
    for folder, _, files in os.walk(generated):
        if 'R.java' not in files:
            continue
        path = os.path.join(folder, 'R.java')
        text = open(path, encoding='utf-8').read()
        for styleable, (attr, ident) in NEWER_IN_STYLEABLES.items():
            array = re.search(r'(public static final int\[\] %s = \{)([^}]*)\}' % styleable, text)
            if not array or '%s_android_%s' % (styleable, attr) in text:
                continue
            ids = [int(i, 16) for i in re.findall(r'0x[0-9a-fA-F]+', array.group(2))]
            at = len([i for i in ids if i < ident])
            ids.insert(at, ident)
            text = text[:array.start(2)] + ' ' + ', '.join('0x%08x' % i for i in ids) + ' ' + text[array.end(2):]
            text = re.sub(r'(public static final int %s_\w+ = )(\d+);' % styleable,
                          lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= at)) + ';', text)
            text = text.replace(array.group(1), 'public static final int %s_android_%s = %d;\n        %s'
                                % (styleable, attr, at, array.group(1)), 1)
        with open(path, 'w', encoding='utf-8') as out:
            out.write(text)


def attr_name(head):
    found = re.search(r'name="([^"]+)"', head)
    return found.group(1) if found else ''


def fit_for_aapt(res_dirs):
    """Rewrites the AARs' values files so that Debian's aapt (aapt1) reads them together.

    Newer AARs write ids as <id name=".."/>, which aapt1 does not know. And the AndroidX and the
    support libraries both define attributes such as actionBarSize, in formats that aapt1 finds
    incompatible: the first library to define one keeps its definition, the later ones only refer
    to it. Styleables lose the framework attributes newer than framework-res.apk (API 29), and
    give none of the framework's attributes a format of their own.
    """
    defined = set()
    for res in res_dirs:
        here = set()
        for folder in sorted(os.listdir(res)):
            if not folder.startswith('values'):
                continue
            for name in os.listdir(os.path.join(res, folder)):
                path = os.path.join(res, folder, name)
                text = open(path, encoding='utf-8').read()
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                new = re.sub(r'<attr name="android:(%s)"\s*/>' % '|'.join(NEWER_THAN_FRAMEWORK), '', new)

                def defines(match):
                    return 'format=' in match.group(1) or bool(match.group(3) and match.group(3).strip())

                def in_styleable(match):
                    name = attr_name(match.group(1))
                    if name.startswith('android:') and defines(match):
                        return '<attr name="%s"/>' % name
                    if ':' in name or not defines(match):
                        return match.group(0)
                    if name in defined:
                        return '<attr name="%s"/>' % name
                    here.add(name)
                    return match.group(0)

                def outside(match):
                    name = attr_name(match.group(1))
                    if ':' in name or not defines(match):
                        return match.group(0)
                    if name in defined:
                        return ''
                    here.add(name)
                    return match.group(0)

                parts = STYLEABLE.split(new)
                new = ''.join(ATTR.sub(in_styleable, part) if part.startswith('<declare-styleable')
                              else ATTR.sub(outside, part) for part in parts)
                if new != text:
                    with open(path, 'w', encoding='utf-8') as out:
                        out.write(new)
        defined |= here


def main(module, build, package):
    aars = os.path.join(build, 'aars')
    unpacked = os.path.join(build, 'aar')
    classes = os.path.join(build, 'classes')
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    # AndroidX resources go before the support library's, so that a name both define resolves
    # to the AndroidX one (see README, "Two UI stacks").
    names = sorted(os.listdir(aars)) if os.path.isdir(aars) else []
    names.sort(key=lambda n: 0 if n.startswith('androidx.') else 1)
    for name in names:
        if not name.endswith('.aar'):
            continue
        folder = os.path.join(unpacked, name[:-4])
        shutil.rmtree(folder, ignore_errors=True)
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            aar.extractall(folder)
            for entry in aar.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    unzip_jar(aar.read(entry), classes)
        res = os.path.join(folder, 'res')
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        manifest = os.path.join(folder, 'AndroidManifest.xml')
        if os.path.exists(manifest):
            found = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
            if found and found.group(1) != package and found.group(1) not in packages:
                packages.append(found.group(1))

    fit_for_aapt(res_dirs)
    manifest = os.path.join(module, 'src', 'main', 'AndroidManifest.xml')
    generated = os.path.join(build, 'generated-sources', 'r')
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    table = os.path.join(build, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', manifest, '-I', FRAMEWORK, '-J', generated, '-F', table]
    app_res = os.path.join(module, 'src', 'main', 'res')
    if os.path.isdir(app_res):
        command += ['-S', app_res]
    for res in res_dirs:
        command += ['-S', res]
    assets = os.path.join(module, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        command += ['-A', assets]
    if packages:
        command += ['--extra-packages', ':'.join(packages)]
    subprocess.run(command, check=True)
    restore_newer_attrs(generated)

    config = os.path.join(build, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as out:
        out.write('android_resource_apk=%s\n' % os.path.abspath(table))
        out.write('android_merged_manifest=%s\n' % os.path.abspath(manifest))
        out.write('android_custom_package=%s\n' % package)


if __name__ == '__main__':
    main(*sys.argv[1:4])
