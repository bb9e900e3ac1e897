/*
 * Reads a legacy .xls workbook as a stream of low-level records and turns them into one list of
 * cell strings per row, handed to an IRowDataHandler at each row end. process puts this listener
 * behind MissingRecordAwareHSSFListener, which adds placeholder records for skipped cells and row
 * ends. That wrapper sits behind FormatTrackingHSSFListener, which tracks the number formats used
 * to render numeric cells. processRecord keeps sheet index and name, the shared string table and a
 * pending formula flag across calls, and buffers cells in rowData until a row-end record flushes
 * it.
 */
package io.github.alrimex.common.excel.event;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.eventusermodel.EventWorkbookBuilder;
import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFEventFactory;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.eventusermodel.dummyrecord.LastCellOfRowDummyRecord;
import org.apache.poi.hssf.eventusermodel.dummyrecord.MissingCellDummyRecord;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BlankRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.FormulaError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * excel2003文件导入专用类<br>
 * 基于事件驱动的一个Excel解析。<br>
 * excel2003文件格式与excel2007文件格式不同。
 */
@SuppressWarnings("unused")
public class Excel2003Reader implements HSSFListener {
    private static final Logger logger = LoggerFactory.getLogger(Excel2003Reader.class);

    /**
     * excel每行的最小列数。excel每一行最少minColumns个列。如果一行的列数不足该值，则自动补充空列<br>
     * -1表示未指定。
     */
    private int minColumns = -1;

    private final boolean outputFormulaValues = true;

    /**
     * workbookBuildingListener和stubWorkbook只用于处理嵌入式工作簿。
     * 当对于常规文档（如果不存在嵌入式工作簿），这个组件将保持为空。
     */
    private EventWorkbookBuilder.SheetRecordCollectingListener workbookBuildingListener;
    private HSSFWorkbook stubWorkbook;

    /**
     * Shared string table captured from its record; LabelSST cells look up their text here by
     * index.
     */
    private SSTRecord sstRecord;
    /**
     * Set by process and used in processRecord to format number and formula cells with each cell's
     * format.
     */
    private FormatTrackingHSSFListener formatListener;

    /**
     * Starts at -1 so the first worksheet BOF record moves it to 0.
     */
    private int sheetIndex = -1;
    /**
     * Bound sheet records sorted by their BOF position, built once so sheetIndex maps to the right
     * sheet name.
     */
    private BoundSheetRecord[] orderedBSRs;
    private String sheetName;

    private final List<BoundSheetRecord> boundSheetRecords = new ArrayList<>();

    /**
     * Links a string-valued FormulaRecord to the StringRecord that follows it; cleared once that
     * string is added.
     */
    private boolean outputNextStringRecord;

    /**
     * 行数据临时存储
     */
    private final List<String> rowData = new ArrayList<>();

    /**
     * 行数据处理接口实现
     */
    private IRowDataHandler rowDataHandler;


    public Excel2003Reader() {
    }

    /**
     * 通过一个实现了IRowDataHandler接口的类来处理 excel 的行数据。
     * @param rowDataHandler 行数据处理接口实现
     */
    public Excel2003Reader(IRowDataHandler rowDataHandler) {
        this.rowDataHandler = rowDataHandler;
    }

    /**
     * minColumns pads each row up to that many cells; values of 0 or below add no padding.
     */
    public Excel2003Reader(IRowDataHandler rowDataHandler, int minColumns) {
        this.rowDataHandler = rowDataHandler;
        this.minColumns = minColumns;
    }

    /**
     * Must be set before process runs, since every row end calls the handler.
     */
    public void setRowDataHandler(IRowDataHandler rowDataHandler) {
        this.rowDataHandler = rowDataHandler;
    }

    /**
     * 遍历excel下所有的sheet
     *
     * @param fileName excel的路径
     */
    public void process(String fileName) throws IOException {
        // Resets the sheet counter and name so one instance can process several files in turn.
        init();

        // The file stream is handed to POIFSFileSystem, which is closed after all records are
        // processed.
        POIFSFileSystem fs = new POIFSFileSystem(new FileInputStream(fileName));

        // The innermost listener is this object; the wrapper adds the MissingCellDummyRecord and
        // LastCellOfRowDummyRecord events that drive blank padding and row flushing below.
        MissingRecordAwareHSSFListener listener = new MissingRecordAwareHSSFListener(this);
        formatListener = new FormatTrackingHSSFListener(listener);
        HSSFEventFactory factory = new HSSFEventFactory();
        HSSFRequest request = new HSSFRequest();

        // Every record passes through the format tracker first, then the missing-record wrapper,
        // then processRecord.
        request.addListenerForAllRecords(formatListener);
        factory.processWorkbookEvents(request, fs);
        fs.close();
    }

    private void init() {
        sheetIndex = -1;
        sheetName = "";
        boundSheetRecords.clear();

        workbookBuildingListener = null;
        stubWorkbook = null;
        orderedBSRs = null;
    }

    /**
     * 逐条处理excel记录，每行结束时交给行数据处理器
     */
    public void processRecord(Record record) {

        switch (record.getSid()) {
            case BoundSheetRecord.sid:
                BoundSheetRecord boundSheetRecord = (BoundSheetRecord) record;
                logger.info("工作表名称: {}", boundSheetRecord.getSheetname());
                boundSheetRecords.add(boundSheetRecord);
                break;

            case BOFRecord.sid:
                BOFRecord br = (BOFRecord) record;
                if (br.getType() == BOFRecord.TYPE_WORKSHEET) {
                    if (workbookBuildingListener != null && stubWorkbook == null) {
                        stubWorkbook = workbookBuildingListener.getStubHSSFWorkbook();
                    }
                    sheetIndex++;
                    // Sorted only at the first worksheet BOF, from the bound sheet records
                    // collected before it.
                    if (orderedBSRs == null) {
                        orderedBSRs = BoundSheetRecord.orderByBofPosition(boundSheetRecords);
                    }
                    // Even when sheets are stored out of order, the n-th worksheet BOF gets the
                    // name of the n-th sheet by file position.
                    sheetName = orderedBSRs[sheetIndex].getSheetname();
                }
                break;

            case SSTRecord.sid:
                sstRecord = (SSTRecord) record;
                break;

            // A blank but formatted cell still takes one slot, so column positions stay aligned.
            case BlankRecord.sid:
                rowData.add("");
                break;

            case NumberRecord.sid:
                NumberRecord numrec = (NumberRecord) record;
                // Rendered with the cell's number or date format, then trimmed.
                String value = this.formatListener.formatNumberDateCell(numrec).trim();
                rowData.add(value);
                break;
            // The text is looked up by index in the shared string table. If no SSTRecord has been
            // seen, the cell becomes an empty string.
            case LabelSSTRecord.sid:
                LabelSSTRecord lsrec = (LabelSSTRecord) record;
                String cellValue = "";
                if (sstRecord != null) {
                    cellValue = sstRecord.getString(lsrec.getSSTIndex()).toString().trim();
                }
                rowData.add(cellValue);
                break;
            case BoolErrRecord.sid:
                BoolErrRecord berec = (BoolErrRecord) record;
                // A boolean becomes "true" or "false"; an error code becomes "error:" plus its
                // Excel error text.
                String rst = berec.isBoolean() ? berec.getBooleanValue() + ""
                        : "error:" + FormulaError.forInt(berec.getErrorValue()).getString();
                rowData.add(rst);
                break;

            case FormulaRecord.sid:
                FormulaRecord frec = (FormulaRecord) record;
                // A formula whose cached result is a string only sets the flag; nothing is added
                // until the next StringRecord.
                if (frec.hasCachedResultString()) {
                    outputNextStringRecord = true;
                } else {
                    // Any other cached result is formatted by the format tracker and, unlike
                    // NumberRecord, is not trimmed.
                    rowData.add(this.formatListener.formatNumberDateCell(frec));
                }

                break;
            case StringRecord.sid:
                // A StringRecord not preceded by a string-valued formula is ignored.
                if (outputNextStringRecord) {
                    StringRecord srec = (StringRecord) record;
                    outputNextStringRecord = false;
                    rowData.add(srec.getString());
                }
                break;
            case LabelRecord.sid:
                LabelRecord lrec = (LabelRecord) record;
                rowData.add(lrec.getValue().trim());
                break;
            default:
                logger.warn("无效的类型:{}", record.getSid());
        }

        // Checked outside the switch: a cell the file omits still adds an empty string in its
        // column.
        if (record instanceof MissingCellDummyRecord) {
            rowData.add("");
        }

        if (record instanceof LastCellOfRowDummyRecord) {
            // Pads short rows to minColumns: with minColumns 8 and 5 cells, 3 empty strings are
            // added; the default -1 never pads.
            if(rowData.size() < minColumns){
                int size = rowData.size();
                for(int i = 0 ; i< (minColumns - size ) ; i++ ){
                    rowData.add("");
                }
            }
            // rowData is the same list for every row and is cleared right after, so the handler
            // must copy what it keeps.
            rowDataHandler.handle(sheetIndex, sheetName, ((LastCellOfRowDummyRecord) record).getRow(), rowData);
            rowData.clear();
        }
    }

    /**
     * Sample run: reads a fixed path and pads each row to 8 columns.
     */
    public static void main(String[] args) throws IOException {
        Excel2003Reader excel2003Reader = new Excel2003Reader(new SimpleRowDataHandler(), 8);
        excel2003Reader.process("d:/a.xls");
    }
}
