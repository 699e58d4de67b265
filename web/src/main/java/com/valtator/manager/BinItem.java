package com.valtator.manager;

/**
 * One embedded binary of an HWPML document (image, chart or barcode as Base64 text): a BINITEM in
 * the head and a BINDATA in the tail. Written from its callers HwpmlWriter and AIToHwpWriter.
 */
final class BinItem {
    final String name;
    final int type;
    final String format;
    final String data;

    BinItem(final String name, final int type, final String format, final String data) {
        this.name = name;
        this.type = type;
        this.format = format;
        this.data = data;
    }
}
