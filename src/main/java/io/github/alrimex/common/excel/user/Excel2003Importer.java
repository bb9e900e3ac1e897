/*
 * Reads and checks cells of an .xls sheet: getCellValueString takes a cell's text through
 * Excel2003Util, runs the validators and marks the cell in place. A passing cell is styled white;
 * a failing one is styled yellow with a comment holding the message. getCellValue then converts
 * that text to a type. A failure clears validatePass and nothing sets it back, so isValidatePass
 * is read after all cells are processed.
 */
package io.github.alrimex.common.excel.user;

import java.lang.reflect.Constructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFCreationHelper;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;

public class Excel2003Importer {
	private boolean validatePass = true;
	

	private final HSSFCellStyle normalCellStyle;
	private final HSSFCellStyle errorCellStyle;

	/**
	 * Styles are made once per importer, since each creation adds a style and a font to the
	 * workbook.
	 */
	public Excel2003Importer(HSSFWorkbook wb) {
		normalCellStyle = Excel2003Util.createCellStyle(wb, IndexedColors.WHITE.index);
		errorCellStyle = Excel2003Util.createCellStyle(wb, IndexedColors.YELLOW.index);
	}

	public boolean isValidatePass() {
		return validatePass;
	}

	public String getCellValueString(HSSFRow row, int cellNum, BaseValidator<?>... validators) {
		String cellValue = Excel2003Util.getCellValue(row, cellNum);
		HSSFCell cell = row.getCell(cellNum);
		if (cell == null) {
			cell = row.createCell(cellNum);
		}

		boolean success = true;
		String msg = "";
		// The first failing validator decides. A NotBlankValidator message always counts, but
		// other messages count only on non-blank text, so a blank cell passes IntegerValidator yet
		// fails NotBlankValidator.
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

		// Resetting first clears an error mark left by an earlier pass once the cell now passes.
		cell.setCellStyle(normalCellStyle);
		cell.removeCellComment();
		if (!success) {
			cell.setCellStyle(errorCellStyle);
			HSSFCreationHelper helper = row.getSheet().getWorkbook().getCreationHelper();
			HSSFPatriarch patriarch = row.getSheet().createDrawingPatriarch();
			HSSFClientAnchor anchor = helper.createClientAnchor();
			HSSFComment comment = patriarch.createCellComment(anchor);
			comment.setString(new HSSFRichTextString(msg));
			cell.setCellComment(comment);
			// A failing cell returns "", so getCellValue gives null for it.
			cellValue = "";
			validatePass = false;
		}
		return cellValue;
	}

	/**
	 * c needs a public String constructor, e.g. Integer or BigDecimal. Blank or failing cells and
	 * conversion errors all give null; a conversion error also clears validatePass.
	 */
	public <T> T getCellValue(Class<T> c, HSSFRow row, int cellNum, BaseValidator<?>... validators) {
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
