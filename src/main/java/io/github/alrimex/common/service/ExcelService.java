/*
 * Streams the rows of a SQL query out as spreadsheet or delimited-text files. Each export asks
 * BaseDao for a raw ResultSet, writes a header row first, then copies column values row by row in
 * the order the caller names them, closing the ResultSet in a finally block. The caller keeps
 * ownership of any OutputStream passed in. Two methods build an SXSSFWorkbook directly, one hands
 * rows to Excel2007Writer, one writes text lines, and exportForSqlMerge also splits one packed
 * column into several named cells.
 */
package io.github.alrimex.common.service;

import io.github.alrimex.common.dao.BaseDao;
import io.github.alrimex.common.excel.event.Excel2007Writer;
import io.github.alrimex.common.excel.user.Excel2007Util;
import io.github.alrimex.common.exception.ServiceException;
import io.github.alrimex.common.util.FileUtil;
import io.github.alrimex.common.util.JdbcUtil;
import io.github.alrimex.common.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;

public class ExcelService {
    private static final Logger logger = LoggerFactory.getLogger(ExcelService.class);

    protected BaseDao baseDao;

    public ExcelService(BaseDao baseDao) {
        this.baseDao = baseDao;
    }

    /**
     * 导出excel,使用SXSSFWorkbook流式写入
     *
     * @param os
     * @param cols
     * @param titles
     * @param sql
     * @param parameters
     * @throws Exception
     */
    @Transactional(rollbackFor = Exception.class, readOnly = true)
    public void exportForExcel(OutputStream os, String[] cols, String[] titles, String sql, Object... parameters) throws Exception {
        ResultSet rs = null;
        SXSSFWorkbook workbook = null;

        try {
            // The window of 1000 keeps only that many rows in memory; older rows are flushed to
            // temporary files, which dispose in the finally block removes.
            workbook = new SXSSFWorkbook(1000);
            SXSSFSheet sheet = workbook.createSheet();
            CellStyle cellStyle = Excel2007Util.createCellStyle(workbook, IndexedColors.WHITE.index);
            //创建第一行,即标题行
            Excel2007Util.setLineValue(sheet, 0, 0, cellStyle, titles);

            rs = baseDao.selectForResultSet(sql, parameters);
            List<Object> values = new ArrayList<Object>();

            //数据项从第二行开始
            int rowNum = 1;
            // Data rows are written in cols order, whatever the column order in the query; titles
            // and cols are matched by position only.
            while (rs.next()) {
                values.clear();
                for (String col : cols) {
                    String v = "";
                    // A name that getString rejects is logged and left as an empty cell so the
                    // export continues; a SQL NULL, by contrast, comes back as null and is passed
                    // on unchanged.
                    try {
                        v = rs.getString(col);
                    } catch (Exception e) {
                        logger.error("col={},msg={}", col, e.getMessage());
                    }
                    values.add(v);
                }
                Excel2007Util.setLineValue(sheet, rowNum++, 0, cellStyle, values);
            }

            // The workbook reaches os only after every row is read, and os is neither flushed nor
            // closed here.
            workbook.write(os);

        } finally {
            JdbcUtil.close(rs);
            if (workbook != null) {
                workbook.dispose();
            }
        }
    }

    /**
     * 根据查询结果集生成excel,结果集中不存在的列输出为空
     *
     * @param os
     * @param tempPath
     * @param sql
     * @param col
     * @param title
     * @throws Exception
     */
    @Transactional(rollbackFor = Exception.class, readOnly = true)
    public void exportForExcelEvent(OutputStream os, String tempPath, String sql, String col, String title) throws Exception {
        ResultSet rs = null;
        try {
            // The entries of col are matched against lowercased column labels, so they must be
            // lowercase. Entries not found produce empty cells instead of an error.
            String[] cols = col.split(",");
            rs = baseDao.selectForResultSet(sql);
            Excel2007Writer excel2007Writer = new Excel2007Writer(os, tempPath);
            excel2007Writer.addLine(Arrays.asList(title.split(",")));
            Set<String> availableCols = new HashSet<String>();
            ResultSetMetaData rsmd = rs.getMetaData();
            // JDBC column indexes start at 1. A column aliased UserName is stored, and therefore
            // found in col, only as username.
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                availableCols.add(rsmd.getColumnLabel(i).toLowerCase());
            }

            List<Object> values = new ArrayList<Object>();

            while (rs.next()) {
                values.clear();
                for (String value : cols) {
                    String v = "";
                    // Checking the set first avoids the SQLException that getString raises for an
                    // unknown label; missing columns and SQL NULL both become empty strings.
                    if (availableCols.contains(value)) {
                        String s = rs.getString(value);
                        if (s != null) {
                            v = s;
                        }
                    }
                    values.add(v);
                }

                excel2007Writer.addLine(values);
            }

            excel2007Writer.generateExcel();


        } finally {
            JdbcUtil.close(rs);
        }
    }

    /**
     * 根据查询结果集生成csv文件
     *
     * @param os
     * @param sql
     * @param col
     * @param title
     * @param separator
     * @throws Exception
     */
    @Transactional(rollbackFor = Exception.class, readOnly = true)
    public void exportForCsv(OutputStream os, String sql, String col, String title, String separator) throws Exception {
        ResultSet rs = null;
        try {
            String v;
            StringBuilder line = new StringBuilder();
            //title为null或者""时不导出标题行
            if (!Util.isNull(title)) {
                String[] titles = title.split(",");
                line.delete(0, line.length());
                for (int i = 0; i < titles.length; i++) {
                    line.append(titles[i]);
                    if (i < titles.length - 1) {
                        line.append(separator);
                    }
                }
                // Lines end with the platform line separator and are encoded with the default
                // charset, so the bytes differ between systems.
                line.append(System.getProperty("line.separator"));
                os.write(line.toString().getBytes());
            }

            String[] cols = col.split(",");

            rs = baseDao.selectForResultSet(sql);

            while (rs.next()) {
                line.delete(0, line.length());

                for (int i = 0; i < cols.length; i++) {
                    // Unlike exportForExcelEvent, a name in col that is not a column label makes
                    // getString throw and stops the export, leaving the lines already written in
                    // os.
                    v = rs.getString(cols[i]);
                    if (Util.isNull(v)) {
                        v = "";
                    }
                    line.append(v);
                    if (i < cols.length - 1) {
                        line.append(separator);
                    }
                }
                line.append(System.getProperty("line.separator"));
                os.write(line.toString().getBytes());
            }

        } finally {
            JdbcUtil.close(rs);
        }
    }

    /**
     * 导出excel,结果集中merge_col列按分隔符拆分到mergeTitle指定的各列
     *
     * @param file
     * @param sql
     * @param colEn
     * @param mergeTitle
     * @param separate
     */
    @Transactional(rollbackFor = Exception.class, readOnly = true)
    public void exportForSqlMerge(File file, String sql, String colEn, String mergeTitle, String separate) {
        OutputStream outputStream = null;
        SXSSFWorkbook workbook = null;
        ResultSet rs = null;
        try {
            workbook = new SXSSFWorkbook(1000);
            SXSSFSheet sheet = workbook.createSheet();
            CellStyle cs = Excel2007Util.createCellStyle(workbook, IndexedColors.WHITE.index);

            //创建第一行,标题行,colEn格式为col1,col2,col3
            Excel2007Util.setLineValue(sheet, 0, 0, cs, colEn.split(","));

            // separate is a regular expression for String.split, so a character such as | must be
            // escaped; the header row, in contrast, always splits colEn on commas.
            String[] title = mergeTitle.split(separate);
            String[] col = colEn.split(",");

            rs = baseDao.selectForResultSet(sql);
            List<Object> values = new ArrayList<Object>();
            Properties p;
            String value;
            int rowNum = 1;
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                values.clear();
                // A fresh Properties per row maps each lowercased label to its value, with SQL
                // NULL stored as an empty string, so later lookups must use lowercase names.
                p = new Properties();
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    value = "";
                    if (rs.getString(i) != null) {
                        value = rs.getString(i);
                    }
                    p.setProperty(rsmd.getColumnLabel(i).toLowerCase(), value);
                }
                // With separate "," and mergeTitle "city,zip", merge_col "Paris,75001" adds
                // city=Paris and zip=75001. A query without merge_col, or a value with fewer parts
                // than titles (split drops trailing empty parts, so "Paris," has one), throws and
                // ends in the ServiceException below.
                String[] mergeCol = p.getProperty("merge_col").split(separate);
                for (int j = 0; j < title.length; j++) {
                    p.setProperty(title[j], mergeCol[j]);
                }
                p.remove("merge_col");

                // Output follows colEn order; names found neither among the labels nor in
                // mergeTitle give null values, and merge_col itself can no longer be output.
                for (String s : col) {
                    values.add(p.getProperty(s));
                }
                Excel2007Util.setLineValue(sheet, rowNum++, 0, cs, values);
            }
            // The file is opened, and so created or truncated, only after every row has been read,
            // so a failure before this point leaves any existing file untouched.
            outputStream = new FileOutputStream(file);
            workbook.write(outputStream);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, checked or not, is rethrown as a ServiceException that carries only the
            // message, after the stack trace is printed.
            throw new ServiceException("导出失败：" + e.getMessage());
        } finally {
            JdbcUtil.close(rs);
            FileUtil.close(outputStream);
            if (workbook != null) {
                workbook.dispose();
            }
        }

    }
}
