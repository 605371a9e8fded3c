#!/usr/bin/env python3
"""Builds target/resources.ap_ with aapt, keeping the ids of the committed R.java.

aapt (v1) always gives type id 1 to attr, while R.java gives it to array. So every resource that
res/ defines (and every id of R.java) is pinned through target/res-ids/values/public.xml one type
id higher than R.java says, and the built table and compiled XML files are then renumbered back
to R.java's ids, with the empty attr type moved last."""
import glob, os, re, struct, subprocess, sys, zipfile

RES = 'src/main/res'
R_JAVA = 'src/main/java/com/velravik/droidcatalog/R.java'
OUT = 'target/resources.ap_'

def defined():
	d = set()
	for f in glob.glob(RES + '/*/*'):
		t = os.path.basename(os.path.dirname(f)).split('-')[0]
		if t != 'values':
			d.add((t, os.path.basename(f).split('.')[0]))
	for f in glob.glob(RES + '/values*/*.xml'):
		for t, n in re.findall(r'<(string-array|integer-array|string|array|dimen|style|bool|integer)\b[^>]*\bname="([^"]+)"', open(f, encoding='utf-8').read()):
			d.add(('array' if t.endswith('array') else t, n))
	return d

def public_xml():
	d = defined()
	styles = {n.replace('.', '_'): n for t, n in d if t == 'style'}
	lines, t = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>'], None
	for l in open(R_JAVA):
		m = re.search(r'static final class (\w+)', l)
		if m:
			t = m.group(1)
		m = re.search(r'static final int (\w+)=0x([0-9a-fA-F]+);', l)
		if not m:
			continue
		n, v = m.group(1), int(m.group(2), 16) + 0x10000
		if t == 'id':
			lines.append('\t<item type="id" name="%s"/>' % n)
		elif t == 'style' and n in styles:
			n = styles[n]
		elif (t, n) not in d:
			continue
		lines.append('\t<public type="%s" name="%s" id="0x%08x"/>' % (t, n, v))
	lines.append('</resources>')
	os.makedirs('target/res-ids/values', exist_ok=True)
	open('target/res-ids/values/public.xml', 'w').write('\n'.join(lines) + '\n')

def back(x):
	"""An app reference pinned one type higher, back to R.java's id."""
	return x - 0x10000 if x >> 24 == 0x7f and (x >> 16 & 0xff) >= 2 else x

def value(b, o):
	"""Renumbers the Res_value at o (references and attributes)."""
	if b[o + 3] in (1, 2, 7, 8):
		struct.pack_into('<I', b, o + 4, back(struct.unpack_from('<I', b, o + 4)[0]))

def table(b):
	pkg = 12
	while pkg < len(b):
		ctype, hsize, size = struct.unpack_from('<HHI', b, pkg)
		if ctype == 0x0200:
			package(b, pkg, hsize, size)
		pkg += size

def package(b, p, hsize, size):
	ts = p + struct.unpack_from('<I', b, p + 268)[0]
	count, _, _, start = struct.unpack_from('<IIII', b, ts + 8)
	offs = list(struct.unpack_from('<%dI' % count, b, ts + 28))
	struct.pack_into('<%dI' % count, b, ts + 28, *(offs[1:] + offs[:1]))
	last = count
	o = p + hsize
	while o < p + size:
		ctype, h, s = struct.unpack_from('<HHI', b, o)
		if ctype in (0x0201, 0x0202):
			b[o + 8] = last if b[o + 8] == 1 else b[o + 8] - 1
		if ctype == 0x0201:
			n, est = struct.unpack_from('<II', b, o + 12)
			for i in range(n):
				e = struct.unpack_from('<I', b, o + h + 4 * i)[0]
				if e == 0xffffffff:
					continue
				e += o + est
				esize, flags = struct.unpack_from('<HH', b, e)
				if flags & 1:
					parent, cnt = struct.unpack_from('<II', b, e + 8)
					struct.pack_into('<I', b, e + 8, back(parent))
					m = e + esize
					for j in range(cnt):
						struct.pack_into('<I', b, m, back(struct.unpack_from('<I', b, m)[0]))
						value(b, m + 4)
						m += 12
				else:
					value(b, e + esize)
		o += s

def xml(b):
	o = struct.unpack_from('<H', b, 2)[0]
	while o < len(b):
		ctype, h, s = struct.unpack_from('<HHI', b, o)
		if ctype == 0x0102:
			start, asize, n = struct.unpack_from('<HHH', b, o + h + 8)
			for i in range(n):
				value(b, o + h + start + i * asize + 12)
		o += s

public_xml()
subprocess.check_call(['aapt', 'package', '-f', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml', '-S', RES, '-S', 'target/res-ids',
	'-I', '/usr/share/android-framework-res/framework-res.apk', '-F', OUT + '.tmp'])
with zipfile.ZipFile(OUT + '.tmp') as zi, zipfile.ZipFile(OUT, 'w') as zo:
	for info in zi.infolist():
		b = bytearray(zi.read(info))
		if info.filename == 'resources.arsc':
			table(b)
		elif info.filename.endswith('.xml'):
			xml(b)
		zo.writestr(info, bytes(b))
os.remove(OUT + '.tmp')
