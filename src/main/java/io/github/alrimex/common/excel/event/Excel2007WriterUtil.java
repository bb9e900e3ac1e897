/*
 * Writes SpreadsheetML sheet XML as text to a Writer, so a sheet part can be built without POI's
 * object model. Calls must nest in order: beginSheet, then for each row beginRow, createCell for
 * each cell and endRow, and finally endSheet. copyStream moves bytes for the zip assembly.
 */
package io.github.alrimex.common.excel.event;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.poi.ss.util.CellReference;

public class Excel2007WriterUtil {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    public static void beginSheet(Writer writer) throws IOException {
    	writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    			"<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
		writer.write("<sheetData>" + LINE_SEPARATOR);
	}

	public static void endSheet(Writer writer) throws IOException {
		writer.write("</sheetData>");
		writer.write("</worksheet>");
	}

	/**
	 * rowNum must be one-based, matching the r attribute.
	 */
	public static void beginRow(Writer writer, int rowNum) throws IOException {
		writer.write("<row r=\"" + rowNum + "\">" + LINE_SEPARATOR);
	}

	public static void endRow(Writer writer) throws IOException {
		writer.write("</row>" + LINE_SEPARATOR);
	}
	
	/**
	 * Indexes are zero-based, so (0, 2) gives the reference "C1". Only Double becomes a numeric
	 * cell; Integer, BigDecimal and everything else are written as inline text. A styleIndex of -1
	 * omits the s attribute.
	 */
	public static void createCell(Writer writer, int rowIndex, int columnIndex, Object value, int styleIndex) throws IOException {
        String cellReferenceString = new CellReference(rowIndex, columnIndex).formatAsString();
        
        String t,valueNode;
        if(value instanceof Double){
        	t = "n";
        	valueNode = "<v>"+value+"</v>";
        }else{
        	t = "inlineStr";
        	// split any "]]>" in the text so it cannot close the CDATA section
        	value = "<![CDATA["+String.valueOf(value).replace("]]>", "]]]]><![CDATA[>")+"]]>";
        	valueNode = "<is><t>"+value+"</t></is>";
        }
        
        writer.write("<c r=\"" + cellReferenceString + "\" t=\""+t+"\"");
        if (styleIndex != -1)
            writer.write(" s=\"" + styleIndex + "\"");
        writer.write(">");
        writer.write(valueNode);
        writer.write("</c>");
    }
	
	public static void createCell(Writer writer, int rowIndex, int columnIndex, Object value) throws IOException {
		createCell(writer, rowIndex, columnIndex, value, -1);
	}
	
	/**
	 * Copies until read returns -1 and closes neither stream, so os stays open for further zip
	 * entries.
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] temp = new byte[1024];
        int count;
        while ((count = is.read(temp)) >= 0) {
            os.write(temp, 0, count);
        }
    }

}
