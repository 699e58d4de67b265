#!/bin/sh
# Plain stand-in for the desktop viewer program (AIViewer.exe) that AIViewerConverter runs to
# convert a report document: it reads path=<document> and convert_path=<target> from its
# arguments and writes the document itself as the "converted" file. It converts nothing.
src=""; dst=""
for a in "$@"; do
	a=${a#\"}; a=${a%\"}
	case "$a" in
		path=*) src=${a#path=} ;;
		convert_path=*) dst=${a#convert_path=} ;;
	esac
done
[ -f "$src" ] && [ -n "$dst" ] && cp "$src" "$dst"
