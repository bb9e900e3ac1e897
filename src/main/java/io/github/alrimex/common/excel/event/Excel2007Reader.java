/*
 * Parses .xlsx sheets with a SAX handler and passes each row to an IRowDataHandler as a list of
 * cell strings in column order. process opens the package, loads the shared strings and styles
 * that getValue needs, and feeds the XML of each selected sheet through this object. startElement
 * fills gaps with empty strings by comparing each cell reference with the previous one, characters
 * gathers text, and endElement converts the text of each v or t element. At each row end,
 * endElement pads rowData to minColumns and flushes it. The fields carry state between these
 * callbacks, so one instance parses one sheet at a time.
 */
package io.github.alrimex.common.excel.event;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * excel2007文件导入专用类 基于事件的解析。
 */
@SuppressWarnings("unused")
public class Excel2007Reader extends DefaultHandler {
    private static final Logger logger = LoggerFactory.getLogger(Excel2007Reader.class);

    /**
     * Pattern for numeric cells whose style is a date format.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * Position of the sheet in workbook order, counting sheets that are skipped.
     */
    private int sheetIndex;
    private String sheetName;


    /**
     * excel每行的最小列数。excel每一行最少minColumns个列。如果一行的列数不足该值，则自动补充空列<br>
     * -1表示未指定。
     */
    private int minColumns = -1;

    /**
     * 当前列的类型
     */
    private String cellType;

    /**
     * 当前列的样式号
     */
    private String cellStyle;

    /**
     * 当前单元格位置
     */
    private String currentXy;

    /**
     * 当前行号
     */
    private String currentY;

    /**
     * 上一个单元格位置
     */
    private String preXy;

    /**
     * 单元格内容
     */
    private String text;

    /**
     * 当前标签是否包含子标签
     */
    private boolean cHasChild;

    /**
     * 行数据
     */
    private final List<String> rowData = new ArrayList<>();

    /**
     * 对应于所有sheet的字符串。excel中的单元格，值多为字符串，字符串是单独存放的。
     */
    private SharedStrings sharedStrings;

    /**
     * 单元格样式表
     */
    private StylesTable stylesTable;

    /**
     * 行数据处理接口实现
     */
    private IRowDataHandler rowDataHandler;

    public Excel2007Reader() {
    }

    /**
     * 通过一个实现了IRowDataHandler接口的类来处理 excel 的行数据。
     * @param rowDataHandler 行数据处理接口实现
     */
    public Excel2007Reader(IRowDataHandler rowDataHandler) {
        this.rowDataHandler = rowDataHandler;
    }

    public Excel2007Reader(IRowDataHandler rowDataHandler, int minColumns) {
        this.rowDataHandler = rowDataHandler;
        this.minColumns = minColumns;
    }

    public void setRowDataHandler(IRowDataHandler rowDataHandler) {
        this.rowDataHandler = rowDataHandler;
    }


    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Each sheet parse starts with no previous cell, so the first cell of the sheet gets
        // leading padding.
        preXy = "";
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if ("c".equals(qName)) {
            cHasChild = false;
            cellType = attributes.getValue("t");
            cellStyle = attributes.getValue("s");
            currentXy = attributes.getValue("r");
            // A reference such as "AB12" splits into the column letters "AB" and the row digits
            // "12".
            String currentX = currentXy.replaceAll("\\d", "").trim();
            currentY = currentXy.replaceAll("[A-Za-z]", "").trim();

            // 遍历所有单元格以确保空单元格不被遗漏
            if (StringUtils.isBlank(preXy)) {
                // 若preXy为空，表示刚开始遍历一行row中的非空数据
                for (int i = 0; i < colXToNum(currentX); i++) {
                    // First cell of the sheet: a first cell at C1 adds colXToNum("C") = 2 empty
                    // strings, for A and B.
                    rowData.add("");
                }
            } else {
                // 当前面有非空cell数据时
                String preX = preXy.replaceAll("\\d", "").trim();
                String preY = preXy.replaceAll("[A-Za-z]", "").trim();

                // Gap between consecutive cells of one row: B3 followed by E3 gives 4 - 1 = 3, so
                // two blanks are added for C and D.
                int differ = colXToNum(currentX) - colXToNum(preX);

                // Only within one row; a negative or one-step difference adds nothing.
                if (differ > 1 && currentY.equals(preY)) {// 判断相邻非空单元格是否紧挨着
                    for (int i = 1; i < differ; i++) {
                        rowData.add("");
                    }
                }

                // 对不同的row分别处理
                if (Integer.parseInt(currentY) > Integer.parseInt(preY) && !"A".equalsIgnoreCase(currentX)) {
                    // currentY>preY，行变了，且当前X不是从A开始，则要在开头补空格
                    for (int i = 0; i < colXToNum(currentX); i++) {
                        // New row not starting at A: moving from E3 to C5 adds 2 empty strings for
                        // A and B before C.
                        rowData.add("");
                    }
                }
            }

            // Kept across rows within a sheet, so the comparisons above see the last cell of the
            // previous row.
            preXy = currentXy;
        } else if ("row".equals(qName)) {
            // 行号取自row标签，无单元格的行也有正确行号
            currentY = attributes.getValue("r");
        } else if ("v".equals(qName) || "t".equals(qName)) {
            // Marks that the cell has a value element, so the cell's end adds no extra empty
            // string.
            cHasChild = true;
        }

        // Clears text at every opening tag, so characters only collects content that follows it.
        text = "";// 开始下一个标签的读取，先清空
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Each closing v or t adds one converted value; the closing c then adds nothing because
        // cHasChild is set.
        if ("v".equals(qName) || "t".equals(qName)) {
            rowData.add(getValue());
        } else if ("c".equals(qName)) {
            // A cell with no v or t element, such as a styled empty cell, still fills one column.
            if (!cHasChild) {
                rowData.add("");
            }
        } else if (qName.equals("row")) {
            // With minColumns 5 and 3 values, two empty strings are added; the default -1 never
            // pads.
            if(rowData.size() < minColumns){
                int size = rowData.size();
                for(int i = 0 ; i < (minColumns - size ) ; i++ ){
                    rowData.add("");
                }
            }
            // currentY is the 1-based row from the row element or its last cell reference;
            // subtracting one gives a 0-based row. The list is shared and cleared right after, so
            // the handler must copy what it keeps.
            rowDataHandler.handle(sheetIndex, sheetName, Integer.parseInt(currentY)-1, rowData);
            rowData.clear();
        }
    }

    /**
     * 获取字符串的值
     * @return 返回字符串的值
     */
    private String getValue() {
        // Empty or whitespace text is returned unchanged, before any type is checked.
        if (StringUtils.isBlank(text)) {
            return text;
        }

        String result;
        if ("b".equals(cellType)) {// 处理bool类型
            // Only the first character counts: "0" gives false, anything else gives true.
            result = (text.charAt(0) == '0') ? "false" : "true";
        } else if ("e".equals(cellType)) {// 处理错误类型
            result = "error:" + text;
        } else if ("s".equals(cellType)) {// 处理字符串 “共享字符串”
            int idx = Integer.parseInt(text);//由标签<v>组成；它包含单元格的值，其数据类型由<c>的属性t决定。属性t可以为以下内容：“n”表示ValType.X中的数值；“b”表示布尔值；“e”表示错误；有以下属性： .... “s”表示共享字符串
            // The text is an index into the shared strings; a non-numeric value throws
            // NumberFormatException.
            result = sharedStrings.getItemAt(idx).toString();
        } else if ("inlineStr".equals(cellType)) {
            result = new XSSFRichTextString(text).toString();
        } else if ("str".equals(cellType)) {// 处理公式字符串
            result = text;
        } else if( "n".equals(cellType) || StringUtils.isBlank(cellType)){// 处理数值
            // Without a style index, the date test gets format id -1 and an empty format string.
            short dataFormat = -1;
            String dataFormatString = "";
            if (StringUtils.isNotBlank(cellStyle)) {
                int styleIndex = Integer.parseInt(cellStyle);
                XSSFCellStyle style = stylesTable.getStyleAt(styleIndex);
                dataFormat = style.getDataFormat();// 格式ID
                dataFormatString = style.getDataFormatString();// 格式串。如"YYYY/MM/d h:mm",可参考DateUtil.isADateFormat()中定义的各种格式串
            }

            // 根据格式ID或格式串判断数值是否为日期格式
            double value = Double.parseDouble(text);

            // A date-formatted number is read as an Excel serial date and converted by POI, then
            // formatted by the project's DateUtil with DEFAULT_DATE_FORMAT.
            if (DateUtil.isADateFormat(dataFormat, dataFormatString)) {
                Date date = DateUtil.getJavaDate(value);
                result = io.github.alrimex.common.util.DateUtil.getDateString(date, DEFAULT_DATE_FORMAT);
            } else {
                long valueLong = (long) value;
                // Whole numbers drop the fraction: 3.0 gives "3", while 2.5 stays "2.5". Values
                // outside the long range saturate on the cast and so keep the double form.
                if (valueLong - value == 0.0d) {
                    result = String.valueOf(valueLong);
                } else {
                    result = String.valueOf(value);
                }
            }
        } else {
            // Any other t attribute value stops parsing, with the cell reference in the message.
            throw new RuntimeException("不支持的单元格类型。currentXy=" + currentXy + ",cellType=" + cellType);
        }

        return result;
    }

    /**
     * 累积当前标签的文本内容
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);

        // SAX may deliver one text node in several chunks, so the chunks are concatenated.
        text += new String(ch, start, length);
    }

    /**
     * A,B,C... -> 0,1,2...
     * @param colX A,B,C....描述列
     * @return 返回从0开始的列号
     */
    private int colXToNum(String colX) {
        // Blank letters throw; lowercase is accepted through the uppercase step.
        if (StringUtils.isBlank(colX)) {
            throw new RuntimeException("列字母不能为空 : [" + colX + "]");
        }

        colX = colX.toUpperCase();
        int length = colX.length();
        int result = 0;
        for (int i = 0; i < length; i++) {
            char ch = colX.charAt(length - i - 1);
            int num = ch - 'A' + 1;
            // Bijective base 26: "AB" gives 2*1 + 1*26 = 28, and subtracting one makes 27, so "A"
            // maps to 0.
            num *= Math.pow(26, i);
            result += num;
        }

        return result - 1;
    }

    /**
     * 解析excel文件
     *
     * @param fileName   excel文件名
     * @param sheetIndexes     要处理的sheet序号，从0开始。为null表示处理所有sheets
     * @throws Exception
     */
    public void process(String fileName, List<Integer> sheetIndexes) throws Exception {
        // Checked before opening the file, since each row end calls the handler.
        if (rowDataHandler == null) {
            throw new Exception("请设置行数据处理器");
        }

        // Opened read-only and closed after the last sheet.
        OPCPackage opcPackage = OPCPackage.open(fileName, PackageAccess.READ);
        XSSFReader xssfReader = new XSSFReader(opcPackage);
        sharedStrings = xssfReader.getSharedStringsTable();
        stylesTable = xssfReader.getStylesTable();


        // 在DefaultHandler中, 当解析到XML文档内容的某些位置时，相应的就会触发如下的一些方法:
        // (1) DefaultHandler.startDocument()、(2) DefaultHandler.endDocument()
        // (3) DefaultHandler.startElement()、(4) DefaultHandler.endElement()
        // (5) DefaultHandler.characters()
        // 实际上我们需要自己编写的对于XML文档内容的处理代码，就是实现在它们之中。
        XMLReader xmlReader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
        // 禁止DOCTYPE声明，防止外部实体注入
        xmlReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        xmlReader.setContentHandler(this);

        // The iterator returns sheets in workbook order and gives the name of the sheet it last
        // returned.
        XSSFReader.SheetIterator sheets = (XSSFReader.SheetIterator) xssfReader.getSheetsData();

        sheetIndex = 0;

        while (sheets.hasNext()) {
            InputStream sheet = sheets.next();
            // sheetIndexes holds 0-based positions; null selects every sheet.
            if (sheetIndexes == null || sheetIndexes.contains(sheetIndex)) {
                sheetName = sheets.getSheetName();
                InputSource sheetSource = new InputSource(sheet);
                xmlReader.parse(sheetSource);
            }
            // Every sheet stream is closed whether it was parsed or not, and sheetIndex still
            // advances past skipped sheets.
            sheet.close();

            sheetIndex++;
        }

        opcPackage.close();
    }

    /**
     * 处理所有sheet
     *
     * @param fileName excel文件名
     * @throws Exception
     */
    public void process(String fileName) throws Exception {
        process(fileName, null);
    }

    /**
     * 只处理第一个sheet
     *
     * @param fileName excel文件名
     * @throws Exception
     */
    public void processFirstSheet(String fileName) throws Exception {
        // Sheets other than the first are still iterated and closed, but not parsed.
        process(fileName, Collections.singletonList(0));
    }
}
