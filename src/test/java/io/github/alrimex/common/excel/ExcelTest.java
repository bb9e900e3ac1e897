/*
 * Tests the Excel readers, writers and importers, and Excel2003Util, against workbooks built with
 * POI in a temporary directory. write builds the same two-sheet workbook in either the .xls or the
 * .xlsx format. The event readers push each row to collect, which appends one line to rows for
 * comparison. The writers run twice on one file, and the result is then checked through POI and
 * the 2007 reader, and for leftover XML parts and open file handles. checkImporter runs one set of
 * validation cases against both importers through the small Importer interface.
 */
package io.github.alrimex.common.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.alrimex.common.excel.event.Excel2003Reader;
import io.github.alrimex.common.excel.event.Excel2007Reader;
import io.github.alrimex.common.excel.event.Excel2007Writer;
import io.github.alrimex.common.excel.event.Excel2007WriterStatic;
import io.github.alrimex.common.excel.event.IRowDataHandler;
import io.github.alrimex.common.excel.event.SimpleRowDataHandler;
import io.github.alrimex.common.excel.user.BaseValidator;
import io.github.alrimex.common.excel.user.DecimalValidator;
import io.github.alrimex.common.excel.user.Excel2003Importer;
import io.github.alrimex.common.excel.user.Excel2003Util;
import io.github.alrimex.common.excel.user.Excel2007Importer;
import io.github.alrimex.common.excel.user.IntegerValidator;
import io.github.alrimex.common.excel.user.NotBlankValidator;
import io.github.alrimex.common.excel.user.PatternValidator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExcelTest {
    /**
     * JUnit injects a fresh directory for each test; every workbook and writer part goes there.
     */
    @TempDir
    Path temp;

    /** Collects "sheetIndex|sheetName|row|cells" a row. */
    private final List<String> rows = new ArrayList<>();
    /**
     * Every reader in a test writes into the same list, so tests that run a reader more than once
     * clear it between runs.
     */
    private final IRowDataHandler collect = (sheetIndex, sheetName, row, rowData) ->
            rows.add(sheetIndex + "|" + sheetName + "|" + row + "|" + rowData);

    /**
     * The date-time written into formatted cells, which the readers and Excel2003Util must render
     * as text.
     */
    private static final LocalDateTime AFTERNOON = LocalDateTime.of(2024, 3, 5, 15, 30);

    /** Sheet "first": text, 12.5, 3, true, blank, a formula with a text result; a row with "x"; sheet "second": "y". */
    private String write(Workbook wb, String name) throws Exception {
        Sheet first = wb.createSheet("first");
        Row row = first.createRow(0);
        row.createCell(0).setCellValue(" text ");
        row.createCell(1).setCellValue(12.5);
        row.createCell(2).setCellValue(3.0);
        row.createCell(3).setCellValue(true);
        row.createCell(4).setBlank();
        // The formula has a text result; evaluateAll below stores that result in the cell before
        // the file is written.
        row.createCell(5).setCellFormula("CONCATENATE(\"a\",\"b\")");
        Cell date = row.createCell(6);
        date.setCellValue(AFTERNOON);
        date.setCellStyle(wb.createCellStyle());
        // The date format is what marks the cell as a date to POI; without it the value is a plain
        // number.
        date.getCellStyle().setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
        first.createRow(1).createCell(0).setCellValue("x");
        // Cells 0 and 2 only, leaving cell 1 missing, to check that the gap is kept as an empty
        // value.
        Row gap = first.createRow(2);
        gap.createCell(0).setCellValue("a");
        gap.createCell(2).setCellValue("c");
        wb.createSheet("second").createRow(0).createCell(0).setCellValue("y");
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        File file = temp.resolve(name).toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file.getPath();
    }

    @Test
    void excel2003ReaderHandsEveryRowOfEverySheet() throws Exception {
        // HSSFWorkbook writes the .xls format that Excel2003Reader parses.
        String file = write(new HSSFWorkbook(), "a.xls");
        // The 4 pads shorter rows with empty strings up to four values, as the expected output
        // shows; the first row has seven values and keeps all of them.
        new Excel2003Reader(collect, 4).process(file);
        // This reader trims the surrounding spaces, shows 3.0 as 3 and gives the formula as its
        // result ab.
        assertEquals(Arrays.asList("0|first|0|[text, 12.5, 3, true, , ab, 2024-03-05 15:30]", "0|first|1|[x, , , ]",
                                   "0|first|2|[a, , c, ]", "1|second|0|[y, , , ]"), rows);

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // SimpleRowDataHandler prints to System.err, so the stream is swapped for a buffer, and
        // finally restores it even if process throws.
        System.setErr(new PrintStream(log, true));
        try {
            new Excel2003Reader(new SimpleRowDataHandler()).process(file);
        } finally {
            System.setErr(err);
        }
        // Without a minimum length, the second sheet's row holds just its one value.
        assertTrue(log.toString().contains("sheetIndex=1,sheetName=second,row=0,rowData=[y]"), log.toString());
    }

    @Test
    void excel2007ReaderHandsTheChosenSheets() throws Exception {
        String file = write(new XSSFWorkbook(), "a.xlsx");
        // The 2007 reader adds seconds to the date text, keeps the leading space and does not pad
        // rows.
        new Excel2007Reader(collect).process(file);
        assertEquals(Arrays.asList("0|first|0|[text , 12.5, 3, true, , ab, 2024-03-05 15:30:00]", "0|first|1|[x]",
                                   "0|first|2|[a, , c]", "1|second|0|[y]"), trimFirst(rows));
        rows.clear();
        // Only the sheet at index 1 is read, and the minimum length 2 pads its one value with an
        // empty string.
        new Excel2007Reader(collect, 2).process(file, Collections.singletonList(1));
        assertEquals(Arrays.asList("1|second|0|[y, ]"), rows);
        rows.clear();
        // processFirstSheet gives just the three rows of the first sheet.
        new Excel2007Reader(collect).processFirstSheet(file);
        assertEquals(3, rows.size());
        // A reader built without a handler fails when processing.
        assertThrows(Exception.class, () -> new Excel2007Reader().process(file));
    }

    @Test
    void excel2007ReaderKeepsEachValueAtItsColumn() throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        Sheet full = wb.createSheet("full");
        // The tenth row, index 9, has a two-digit row number in its cell references and starts at
        // column 2, leaving columns 0 and 1 empty.
        for (int r = 0; r < 10; r++) {
            Row row = full.createRow(r);
            for (int c = r < 9 ? 0 : 2; c < 4; c++) {
                row.createCell(c).setCellValue("r" + r);
            }
        }
        Sheet shifted = wb.createSheet("shifted");
        shifted.createRow(0).createCell(0).setCellValue("a");
        // Row 1 starts at column 2, so c must stay at index 2 with empty values before it.
        shifted.createRow(1).createCell(2).setCellValue("c");
        shifted.getRow(1).createCell(3).setCellValue("d");
        // A row created with no cells comes through as an empty list.
        shifted.createRow(2);
        File file = temp.resolve("columns.xlsx").toFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        new Excel2007Reader(collect).process(file.getPath());
        // Only the last row of full and the three rows of shifted are compared.
        assertEquals(Arrays.asList("0|full|9|[, , r9, r9]", "1|shifted|0|[a]", "1|shifted|1|[, , c, d]",
                                   "1|shifted|2|[]"), rows.subList(9, 13));
    }

    /** The 2007 reader keeps the leading blank of " text ", which the 2003 one trims. */
    private static List<String> trimFirst(List<String> rows) {
        // Copies the list, so the caller's list is left unchanged.
        List<String> result = new ArrayList<>(rows);
        result.set(0, result.get(0).replace("[ text", "[text"));
        return result;
    }

    private void assertWrittenWorkbook(File file) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(file)) {
            Row row = wb.getSheetAt(0).getRow(1);
            // 1.5 is written as a numeric cell, while the Integer 7 is stored as a string cell.
            assertEquals(CellType.NUMERIC, row.getCell(1).getCellType());
            assertEquals(CellType.STRING, row.getCell(2).getCellType());
        }
        new Excel2007Reader(collect).process(file.getPath());
        // The text a]]>b, which contains the sequence that ends an XML CDATA section, reads back
        // unchanged.
        assertEquals(Arrays.asList("0|Sheet0|0|[name, price, count]", "0|Sheet0|1|[a]]>b, 1.5, 7]"), rows);
        try (java.util.stream.Stream<Path> files = java.nio.file.Files.list(temp)) {
            // No .xml parts are left in the working directory after generation.
            assertFalse(files.anyMatch(p -> p.getFileName().toString().endsWith(".xml")));
        }
        // the second run opened the existing template; no file handle of this process is left on it
        Path template = temp.resolve("excel_export_template.xlsx").toRealPath();
        // /proc/self/fd holds one symbolic link per file descriptor open in this process, so the
        // check needs a system that provides it.
        try (java.util.stream.Stream<Path> fds = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(fd -> template.toString().equals(readLink(fd))));
        }
    }

    private static String readLink(Path fd) {
        try {
            return java.nio.file.Files.readSymbolicLink(fd).toString();
        } catch (java.io.IOException e) {
            // A descriptor that closes or cannot be read while the directory is listed matches
            // nothing.
            return "";
        }
    }

    @Test
    void excel2007WriterWritesLines() throws Exception {
        File file = temp.resolve("w.xlsx").toFile();
        // The writer runs twice on one file and one directory, so the second run finds the
        // template left by the first.
        for (int run = 0; run < 2; run++) {
            // The second argument is the working directory for the template and the temporary
            // parts.
            Excel2007Writer writer = new Excel2007Writer(new FileOutputStream(file), temp.toString());
            writer.addLine(Arrays.asList("name", "price", "count"));
            writer.addLine(Arrays.asList("a]]>b", 1.5, 7));
            // generateExcel comes last, after every line has been added.
            writer.generateExcel();
        }
        assertWrittenWorkbook(file);
    }

    @Test
    void excel2007WriterStaticWritesSuppliedLines() throws Exception {
        File file = temp.resolve("s.xlsx").toFile();
        for (int run = 0; run < 2; run++) {
            // A fresh iterator on each run, since an exhausted one would supply no lines.
            Iterator<List<Object>> lines = Arrays.<List<Object>>asList(Arrays.asList("name", "price", "count"),
                                                                      Arrays.asList("a]]>b", 1.5, 7)).iterator();
            Excel2007WriterStatic.generateExcel(new FileOutputStream(file), temp.toString(),
                                                () -> lines.hasNext() ? lines.next() : null);
        }
        assertWrittenWorkbook(file);
    }

    /** One importer's calls, so the 2003 and 2007 importers run the same cases. */
    interface Importer {
        /**
         * cellNum is the column index within row 0.
         */
        String string(int cellNum, BaseValidator<?>... validators);

        Integer integer(int cellNum, BaseValidator<?>... validators);

        /**
         * The importer's overall validation state after the calls so far.
         */
        boolean pass();
    }

    /** Row 0 holds: blank, "abc", 12, "1.5", "x1", -0.00001; checks values, marks and validatePass. */
    private static void checkImporter(Sheet sheet, Importer importer) {
        // Cell 0 is never created, so it serves as the blank cell.
        Row row = sheet.createRow(0);
        row.createCell(1).setCellValue("abc");
        row.createCell(2).setCellValue(12);
        row.createCell(3).setCellValue("1.5");
        row.createCell(4).setCellValue("x1");
        row.createCell(5).setCellValue(-0.00001);
        assertEquals("abc", importer.string(1, NotBlankValidator.instance()));
        // The numeric 12 passes both validators and converts to Integer.
        assertEquals(12, importer.integer(2, NotBlankValidator.instance(), IntegerValidator.instance()));
        assertEquals("1.5", importer.string(3, DecimalValidator.instance()));
        assertEquals("x1", importer.string(4, new PatternValidator("x\\d")));
        // -0.00001 comes back as Java's double text in exponent form, and DecimalValidator accepts
        // it.
        assertEquals("-1.0E-5", importer.string(5, DecimalValidator.instance()));
        // A blank cell gives null as an Integer and still passes IntegerValidator.
        assertNull(importer.integer(0, IntegerValidator.instance()));
        assertTrue(importer.pass());

        // Failed checks return an empty string, or null for Integer, instead of the cell's text.
        assertEquals("", importer.string(0, NotBlankValidator.instance()));
        assertEquals("", importer.string(1, DecimalValidator.instance()));
        assertNull(importer.integer(4, new PatternValidator("y\\d")));
        assertFalse(importer.pass());
        Cell failed = row.getCell(1);
        // A failed cell is filled yellow and given a comment with its validator's fixed message
        // text.
        assertEquals(IndexedColors.YELLOW.index, failed.getCellStyle().getFillForegroundColor());
        assertEquals("需为数字", failed.getCellComment().getString().getString());
        assertEquals("不能为空", row.getCell(0).getCellComment().getString().getString());
        // The pattern validator's message includes the pattern it failed.
        assertTrue(row.getCell(4).getCellComment().getString().getString().contains("y\\d"));

        // Checking the same cell again with a passing rule clears its mark, leaving a white fill
        // and no comment.
        assertEquals("abc", importer.string(1, NotBlankValidator.instance()));
        assertEquals(IndexedColors.WHITE.index, failed.getCellStyle().getFillForegroundColor());
        assertNull(failed.getCellComment());
        // 1.5 fails IntegerValidator even though it passed DecimalValidator.
        assertEquals("", importer.string(3, IntegerValidator.instance()));
        assertEquals("需为整数", row.getCell(3).getCellComment().getString().getString());
    }

    @Test
    void importersValidateAndMarkCells() {
        HSSFWorkbook hssf = new HSSFWorkbook();
        HSSFSheet hssfSheet = hssf.createSheet();
        // Each importer is given the workbook whose cells it marks; the row is looked up afresh on
        // every call.
        Excel2003Importer importer2003 = new Excel2003Importer(hssf);
        checkImporter(hssfSheet, new Importer() {
            public String string(int cellNum, BaseValidator<?>... v) { return importer2003.getCellValueString(hssfSheet.getRow(0), cellNum, v); }
            public Integer integer(int cellNum, BaseValidator<?>... v) { return importer2003.getCellValue(Integer.class, hssfSheet.getRow(0), cellNum, v); }
            public boolean pass() { return importer2003.isValidatePass(); }
        });
        XSSFWorkbook xssf = new XSSFWorkbook();
        org.apache.poi.xssf.usermodel.XSSFSheet xssfSheet = xssf.createSheet();
        Excel2007Importer importer2007 = new Excel2007Importer(xssf);
        checkImporter(xssfSheet, new Importer() {
            public String string(int cellNum, BaseValidator<?>... v) { return importer2007.getCellValueString(xssfSheet.getRow(0), cellNum, v); }
            public Integer integer(int cellNum, BaseValidator<?>... v) { return importer2007.getCellValue(Integer.class, xssfSheet.getRow(0), cellNum, v); }
            public boolean pass() { return importer2007.isValidatePass(); }
        });
    }

    @Test
    void excel2003UtilWritesAndReadsCells() {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet();
        // A null value leaves a cell whose text is empty.
        Excel2003Util.setCellValue(sheet, 0, 0, Excel2003Util.createCellStyle(wb), null);
        // The array is written from row 1, column 1, so b lands at column 2.
        Excel2003Util.setLineValue(sheet, 1, 1, null, new String[] { "a", "b" });
        // A list works too, and the text 7 stays a string cell instead of becoming a number.
        Excel2003Util.setLineValue(sheet, 2, 0, null, Arrays.asList("c", "7"));
        assertEquals(CellType.STRING, sheet.getRow(2).getCell(1).getCellType());
        assertEquals("", Excel2003Util.getCellValue(sheet, 0, 0));
        assertEquals("b", Excel2003Util.getCellValue(sheet, 1, 2));
        assertEquals("7", Excel2003Util.getCellValue(sheet, 2, 1));
        // A row that does not exist gives an empty string.
        assertEquals("", Excel2003Util.getCellValue(sheet, 9, 0));

        HSSFRow row = sheet.createRow(3);
        row.createCell(0).setCellValue(3.0);
        row.createCell(1).setCellValue(2.5);
        row.createCell(2).setCellFormula("A4+1");
        row.createCell(3).setCellValue(false);
        Cell date = row.createCell(4);
        date.setCellValue(AFTERNOON);
        date.setCellStyle(wb.createCellStyle());
        date.getCellStyle().setDataFormat(wb.createDataFormat().getFormat("yyyy-mm-dd hh:mm"));
        // Whole numbers lose the decimal part, formulas come back as their formula text, and dates
        // come back with seconds whatever the cell's format.
        assertEquals("3", Excel2003Util.getCellValue(row, 0));
        assertEquals("2.5", Excel2003Util.getCellValue(row, 1));
        assertEquals("A4+1", Excel2003Util.getCellValue(row, 2));
        assertEquals("false", Excel2003Util.getCellValue(row, 3));
        assertEquals("2024-03-05 15:30:00", Excel2003Util.getCellValue(row, 4));
        // A cell that does not exist gives an empty string.
        assertEquals("", Excel2003Util.getCellValue(row, 9));

        // Row 1 has values only in columns 1 and 2, so columns 3 to 5 count as empty, while a
        // range over 0 to 2 does not.
        assertTrue(Excel2003Util.lineIsNull(sheet.getRow(1), 3, 5));
        assertFalse(Excel2003Util.lineIsNull(sheet.getRow(1), 0, 2));
    }
}
