/*
 * IRowDataHandler that only logs each row at info level, together with its sheet index, sheet name
 * and row number.
 */
package io.github.alrimex.common.excel.event;

import io.github.alrimex.common.util.CmdUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleRowDataHandler implements IRowDataHandler {
	private static final Logger logger = LoggerFactory.getLogger(CmdUtil.class);
	@Override
	public void handle(int sheetIndex, String sheetName, int row, List<String> rowData) {
		logger.info("sheetIndex=" + sheetIndex + ",sheetName=" + sheetName + ",row=" + row + ",rowData=" + rowData);
	}
}
