/*
 * Callback that receives one sheet row as strings, with its sheet index, sheet name and row.
 */
package io.github.alrimex.common.excel.event;

import java.util.List;

public interface IRowDataHandler {
	void handle(int sheetIndex, String sheetName, int row, List<String> rowData);
}
