/*
 * Writes a one-row PDF table of text, date and masked id cells and reads its text back, then
 * checks the static formatting helpers on their own. Each cell gets its phrase from the helper's
 * output in the cell's data font, so the extracted page text shows what the formatters produced.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.Document;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.junit.Test;

/** The cells of an exported PDF table: their values formatted, masked and written, then read back. */
public class PdfCellsTest {

    /**
     * The displayed value is set after construction as a phrase in the cell's data font; the
     * constructor's value argument alone does not reach the page here.
     */
    private static PdfExportCell cell(PdfExportCell cell, String value) {
        cell.setPhrase(new Phrase(value, cell.getDataFont()));
        return cell;
    }

    @Test
    public void tableOfCellsWrittenToAPdf() throws Exception {
        // Three columns, so the three cells fill exactly one row.
        PdfPTable table = new PdfPTable(3);
        table.addCell(cell(new TextValueCell("acct", "ACC-1", null, null, "Account", "Account", false, 0), "ACC-1"));
        // The raw value in yyyyMMdd form is reformatted to "dd MMM yyyy" with the UK locale, so
        // the month shows as an English abbreviation.
        table.addCell(cell(new DateValueCell("date", "20261217", "dd MMM yyyy", "yyyyMMdd", null, null, "Date", "Date", 1),
                DateValueCell.getCellValue(Locale.UK, "20261217", "dd MMM yyyy", "yyyyMMdd")));
        table.addCell(cell(new MaskedIdValueCell("card", "4111222233334444", null, null, true, "Card", "Card", false, 2),
                MaskedIdValueCell.getCellValue(true, "4111222233334444")));
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, pdf);
        document.open();
        document.add(table);
        document.close();
        // Reads the text of page 1 back from the written bytes to confirm that the formatted
        // values reached the PDF.
        String text = new PdfTextExtractor(new PdfReader(pdf.toByteArray())).getTextFromPage(1);
        assertTrue(text, text.contains("ACC-1"));
        assertTrue(text, text.contains("17 Dec 2026"));
        assertTrue(text, text.contains("************4444"));
    }

    /** Seconds as hh:mm:ss past a day, dates that do not parse and non-numbers left as they are. */
    @Test
    public void dateAndSecondsFormatting() {
        // 3725 seconds are 1 h, 2 min and 5 s, giving 01:02:05; 90000 seconds are 25 h, which are
        // not wrapped at 24.
        assertEquals("01:02:05", DateValueCell.getCellValue(Locale.US, "3725"));
        assertEquals("25:00:00", DateValueCell.getCellValue(Locale.US, "90000"));
        assertEquals("n/a", DateValueCell.getCellValue(Locale.US, "n/a"));
        // Month 13 does not parse, so the input is returned unchanged, as are blank input and text
        // that is not a number.
        assertEquals("2026-13-45", DateValueCell.getCellValue(Locale.US, "2026-13-45", "dd/MM/yyyy", "yyyy-MM-dd"));
        assertEquals(" ", DateValueCell.getCellValue(Locale.US, " ", "dd/MM/yyyy", "yyyy-MM-dd"));
    }

    /** Only a true mask masks, and only what is longer than the four characters it keeps. */
    @Test
    public void idMasking() {
        assertEquals("4111222233334444", MaskedIdValueCell.getCellValue(false, "4111222233334444"));
        // "12345" has one character more than the four kept, giving one star; "1234" has none to
        // hide and stays as it is; null stays null.
        assertEquals("*2345", MaskedIdValueCell.getCellValue(true, "12345"));
        assertEquals("1234", MaskedIdValueCell.getCellValue(true, "1234"));
        assertNull(MaskedIdValueCell.getCellValue(true, null));
    }
}
