/*
 * Builds an .xlsx file without holding rows in memory. addLine streams row XML into a temporary
 * sheet file. generateExcel then copies the entries of a template workbook to the caller's stream
 * as a zip, swapping in that file as the first sheet's part. The constructor prepares the temp
 * file and template, so the call order is constructor, any number of addLine calls, then
 * generateExcel once. The template excel_export_template.xlsx lives in the temp folder and is
 * created on first use.
 */
package io.github.alrimex.common.excel.event;

import io.github.alrimex.common.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * excel2007的写入类
 */
@SuppressWarnings("unused")
public class Excel2007Writer {
    private final OutputStream os;
    /**
     * 临时文件夹路径。生成excel文件过程需要在临时文件夹中创建2个临时文件。
     */
    private String tempPath;

    private File xmlFile;
    private Writer xmlWriter;

    /**
     * 0-based index of the next row to write.
     */
    private int row = 0;

    private File templateFile;

    /**
     * OPC part name of the template's first sheet, with a leading slash.
     */
    private String sheetXmlName = "";

    public Excel2007Writer(OutputStream os, String tempPath) throws Exception {
        this.os = os;
        this.tempPath = tempPath;
        init();
    }

    private void init() throws Exception {
        // Appends the platform separator so file names can be joined to the path directly.
        if(!tempPath.endsWith(System.getProperty("file.separator"))){
            tempPath += System.getProperty("file.separator");
        }

        // Sheet XML goes to a temp file named with a millisecond timestamp and a unique suffix, so
        // writers started in the same millisecond use different files.
        xmlFile = File.createTempFile("sheet_" + DateUtil.getCurrentDateString("yyyyMMddHHmmssSSS"), ".xml", new File(tempPath));
        xmlWriter = new OutputStreamWriter(new FileOutputStream(xmlFile, true),StandardCharsets.UTF_8);
        Excel2007WriterUtil.beginSheet(xmlWriter);
        templateFile = new File(tempPath + "excel_export_template.xlsx");
        XSSFSheet sheet;
        // An existing template is only read: revert discards the open package without saving it
        // back.
        if(templateFile.exists()){
            XSSFWorkbook wb = new XSSFWorkbook(templateFile);
            sheet = wb.getSheetAt(0);
            wb.getPackage().revert();
        }else{
            // A new template holds one empty sheet and is kept for later writers.
            XSSFWorkbook wb = new XSSFWorkbook();
            sheet = wb.createSheet();
            FileOutputStream fos = new FileOutputStream(templateFile);
            wb.write(fos);
            fos.close();
            wb.close();
        }
        sheetXmlName = sheet.getPackagePart().getPartName().getName();
    }

    /**
     * 添加一行数据
     *
     * @param values 行数据
     */
    public void addLine(List<Object> values) throws IOException {
        // The row element gets the 1-based number row + 1, while cells get the 0-based row and
        // column indexes.
        Excel2007WriterUtil.beginRow(xmlWriter, row +1);
        for (int i=0; i < values.size(); i++) {
            Object value = values.get(i);
            Excel2007WriterUtil.createCell(xmlWriter, row , i, value);
        }
        Excel2007WriterUtil.endRow(xmlWriter);
        row++;
    }

    /**
     * 生成excel格式的数据。没有这个方法，是不能生成Excel文件的。
     */
    public void generateExcel() throws Exception {

        Excel2007WriterUtil.endSheet(xmlWriter);
        // Closing the writer flushes the sheet XML before it is copied, and no row can be added
        // afterwards.
        xmlWriter.close();

        ZipOutputStream zos = new ZipOutputStream(os);
        ZipFile templateZipFile = new ZipFile(templateFile);

        // 把template.xlsx中的文件写入到输出流中
        for (Enumeration<ZipEntry> zipEntrys =(Enumeration<ZipEntry>) templateZipFile.entries(); zipEntrys.hasMoreElements(); ) {
            ZipEntry zipEntry = zipEntrys.nextElement();
            // Zip entry names lack the part name's leading slash, so substring(1) drops it; the
            // template's own sheet entry is skipped.
            if (!zipEntry.getName().equals(sheetXmlName.substring(1))) {
                zos.putNextEntry(new ZipEntry(zipEntry.getName()));
                InputStream is = templateZipFile.getInputStream(zipEntry);
                Excel2007WriterUtil.copyStream(is, zos);
                is.close();
            }
        }

        // Written last, in place of the skipped sheet entry.
        zos.putNextEntry(new ZipEntry(sheetXmlName.substring(1)));
        InputStream is = new FileInputStream(xmlFile);
        Excel2007WriterUtil.copyStream(is, zos);
        is.close();

        templateZipFile.close();
        zos.close();
        // The caller's stream is closed here too, and the temporary sheet file is removed.
        os.close();
        xmlFile.delete();
    }
}
