/*
 * Reads and checks cells of an .xlsx sheet: getCellValueString reads a cell's text through
 * Excel2007Util, runs the validators and marks the cell in place. A passing cell is styled white;
 * a failing one is styled yellow with a comment giving the message. getCellValue converts that
 * text to a type. validatePass starts true, any failure clears it and nothing resets it, so
 * callers check isValidatePass after reading every cell.
 */
package io.github.alrimex.common.excel.user;

import java.lang.reflect.Constructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Excel2007Importer {
	private boolean validatePass = true;
	

	private final XSSFCellStyle normalCellStyle;
	private final XSSFCellStyle errorCellStyle;

	/**
	 * Both styles are built once per importer and shared by every cell it marks.
	 */
	public Excel2007Importer(XSSFWorkbook wb) {
		normalCellStyle = Excel2007Util.createCellStyle(wb, IndexedColors.WHITE.index);
		errorCellStyle = Excel2007Util.createCellStyle(wb, IndexedColors.YELLOW.index);
	}

	public boolean isValidatePass() {
		return validatePass;
	}

	public String getCellValueString(XSSFRow row, int cellNum, BaseValidator<?>... validators) {
		String cellValue = Excel2007Util.getCellValue(row, cellNum);
		XSSFCell cell = row.getCell(cellNum);
		// A missing cell is created so it can carry the style and any comment.
		if (cell == null) {
			cell = row.createCell(cellNum);
		}

		boolean success = true;
		String msg = "";
		// The first failing validator decides. NotBlankValidator messages always count, but other
		// messages count only when the text is non-blank, so an empty cell passes PatternValidator
		// yet fails NotBlankValidator.
		for (BaseValidator<?> validator : validators) {
			String r = validator.validate(cellValue);
			if (validator instanceof NotBlankValidator && StringUtils.isNotBlank(r)) {
				success = false;
				msg = r;
				break;
			}
			else if (StringUtils.isNotBlank(cellValue) && StringUtils.isNotBlank(r)) {
				success = false;
				msg = r;
				break;
			}
		}

		// Reset first so that a cell which failed on an earlier pass loses its mark when it now
		// passes.
		cell.setCellStyle(normalCellStyle);
		cell.removeCellComment();
		if (!success) {
			cell.setCellStyle(errorCellStyle);
			XSSFCreationHelper helper = row.getSheet().getWorkbook().getCreationHelper();
			XSSFDrawing drawing = row.getSheet().createDrawingPatriarch();
			XSSFClientAnchor anchor = helper.createClientAnchor();
			// The comment is anchored at its own cell: XSSF refuses a second comment at the default
			// anchor A1.
			anchor.setCol1(cellNum);
			anchor.setRow1(row.getRowNum());
			// The box spans two columns right and three rows down: cell C5 (column 2, row 4) gets
			// a box from C5 to E8.
			anchor.setCol2(cellNum + 2);
			anchor.setRow2(row.getRowNum() + 3);
			XSSFComment comment = drawing.createCellComment(anchor);
			comment.setString(new XSSFRichTextString(msg));
			cell.setCellComment(comment);
			cellValue = "";
			validatePass = false;
		}
		return cellValue;
	}

	/**
	 * c must have a public String constructor such as Integer or BigDecimal. Blank or failing
	 * cells and conversion errors give null; a conversion error also clears validatePass.
	 */
	public <T> T getCellValue(Class<T> c, XSSFRow row, int cellNum, BaseValidator<?>... validators) {
		String cellValue = getCellValueString(row, cellNum, validators);
		try {
			if (StringUtils.isBlank(cellValue)) {
				return null;
			}
			Constructor<T> constructor = c.getConstructor(String.class);
			return constructor.newInstance(cellValue);
		} catch (Exception e) {
			e.printStackTrace();
			validatePass = false;
			return null;
		}
	}

}
