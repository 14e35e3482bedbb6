package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.lowagie.text.Font;

import java.awt.Color;

/**
 * The look of the exported PDF tables.
 */
public final class PdfTableConstants {
    /** The font of a cell's value. */
    public static final Font black = new Font(Font.HELVETICA, 8, Font.NORMAL, Color.BLACK);

    private PdfTableConstants() {
    }
}
