#!/usr/bin/env python3
"""Makes the ViewBinding classes from src/main/res/layout, as Android's build does: one class per layout
(wxaccount_fragment_dialog.xml -> WxaccountFragmentDialogBinding) with a field for each view that has an
android:id, getRoot(), inflate(...) and bind(View). Each class goes in the package its callers import.
Usage: viewbinding.py <res dir> <R package> <output source dir>
"""
import os
import sys
import xml.etree.ElementTree as ET

ANDROID = '{http://schemas.android.com/apk/res/android}'
# layout name prefix -> package of its binding (first match wins)
PACKAGES = [
    ('mvvm_', 'com.pelnemex.mvvmframework.databinding'),
    ('wxaccount_layout_tip_lasttime', 'com.pelnemex.account.base.databinding'),
    ('wxaccount_layout_toast_privacy', 'com.pelnemex.account.base.databinding'),
    ('', 'com.dratalor.account.main.databinding'),
]
VIEW_PACKAGES = {'View': 'android.view', 'ViewGroup': 'android.view', 'ViewStub': 'android.view',
                 'SurfaceView': 'android.view', 'TextureView': 'android.view', 'WebView': 'android.webkit'}


def camel(name, upper):
    parts = [p for p in name.split('_') if p]
    s = ''.join(p[:1].upper() + p[1:] for p in parts)
    return s if upper else s[:1].lower() + s[1:]


def package_of(layout):
    return next(pkg for prefix, pkg in PACKAGES if layout.startswith(prefix))


def view_type(tag):
    return tag if '.' in tag else VIEW_PACKAGES.get(tag, 'android.widget') + '.' + tag


def collect(elem, fields):
    for child in elem:
        vid = child.get(ANDROID + 'id', '')
        if vid.startswith('@+id/') or vid.startswith('@id/'):
            name = vid.split('/', 1)[1]
            if child.tag == 'include':
                inc = child.get('layout').split('/', 1)[1]
                fields.append((name, package_of(inc) + '.' + camel(inc, True) + 'Binding', True))
            else:
                fields.append((name, view_type(child.tag), False))
        collect(child, fields)


def generate(layout, path, rpkg):
    root = ET.parse(path).getroot()
    root_type = view_type(root.tag)
    fields = []
    root_id = root.get(ANDROID + 'id', '')
    collect(root, fields)
    cls = camel(layout, True) + 'Binding'
    out = ['package %s;' % package_of(layout), '',
           '// Made by tools/viewbinding.py from res/layout/%s.xml; do not edit.' % os.path.basename(path),
           'public final class %s implements androidx.viewbinding.ViewBinding {' % cls,
           '  private final %s rootView;' % root_type]
    if root_id.startswith('@+id/'):
        fields.insert(0, (root_id[5:], root_type, None))
    for name, typ, _ in fields:
        out.append('  public final %s %s;' % (typ, camel(name, False)))
    out += ['', '  private %s(android.view.View rootView) {' % cls,
            '    this.rootView = (%s) rootView;' % root_type]
    for name, typ, include in fields:
        if include is None:
            out.append('    this.%s = this.rootView;' % camel(name, False))
            continue
        find = 'rootView.findViewById(%s.R.id.%s)' % (rpkg, name)
        out.append('    this.%s = %s;' % (camel(name, False), '%s.bind(required(%s, "%s"))' % (typ, find, name)
                                              if include else '(%s) required(%s, "%s")' % (typ, find, name)))
    out += ['  }', '',
            '  private static android.view.View required(android.view.View view, String id) {',
            '    if (view == null) throw new NullPointerException("Missing required view with ID: " + id);',
            '    return view;', '  }', '',
            '  @Override', '  public %s getRoot() {' % root_type, '    return rootView;', '  }', '',
            '  public static %s inflate(android.view.LayoutInflater inflater) {' % cls,
            '    return inflate(inflater, null, false);', '  }', '',
            '  public static %s inflate(android.view.LayoutInflater inflater, android.view.ViewGroup parent, boolean attachToParent) {' % cls,
            '    android.view.View root = inflater.inflate(%s.R.layout.%s, parent, false);' % (rpkg, layout),
            '    if (attachToParent) parent.addView(root);', '    return bind(root);', '  }', '',
            '  public static %s bind(android.view.View rootView) {' % cls,
            '    return new %s(rootView);' % cls, '  }', '}', '']
    target = os.path.join(OUT, *package_of(layout).split('.'))
    os.makedirs(target, exist_ok=True)
    with open(os.path.join(target, cls + '.java'), 'w') as f:
        f.write('\n'.join(out))


if __name__ == '__main__':
    res, rpkg, OUT = sys.argv[1:4]
    folder = os.path.join(res, 'layout')
    for name in sorted(os.listdir(folder)) if os.path.isdir(folder) else []:
        if name.endswith('.xml'):
            generate(name[:-4], os.path.join(folder, name), rpkg)
