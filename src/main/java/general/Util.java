/*
 * Static helpers for a spreadsheet and XML conversion tool: shared path settings, string and file
 * checks, reading and copying Apache POI cells, writing workbooks to disk and saving DOM documents
 * as indented UTF-8 XML. All fields are public static and not final, so any caller can reassign
 * these settings for the whole program.
 */
package general;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.swing.JOptionPane;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.w3c.dom.Document;

public class Util {

	static final Logger logger = Logger.getLogger(Util.class);

	public static String ILCD = "/ILCD/", FLOW = "/flows/",
			OTHER = "/other/", processes = "processes";

	public static String folderPackage = "C://", folderProcess = "C://";
	/**
	 * Built once when the class loads, giving "/other//MappingDataSet_v2-3.xml"; reassigning OTHER
	 * later does not change it.
	 */
	public static String mapFile = OTHER + "/MappingDataSet_v2-3.xml";


	/**
	 * Accepts whatever Double.parseDouble accepts, such as " 1e3 " or "NaN"; a null argument
	 * throws NullPointerException, which is not caught here.
	 */
	protected static boolean checkIsNumber(String number) {
		try {
			Double.parseDouble(number);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Left-pads by prepending valAdd until the length reaches lengh, e.g. ("7", 3, "0") gives
	 * "007"; a longer valAdd can overshoot: ("7", 4, "ab") gives "abab7".
	 */
	protected static String formatForLegh(String val, int lengh, String valAdd) {
		while (val.length() < lengh) {
			val = valAdd + val;
		}
		return val;
	}

	/**
	 * Logs a timestamped warning with i appended to the name, only when the static overload
	 * reports success.
	 */
	protected void createExcelFile(String excelName, Workbook workbook, int i) {
		if (createExcelFile(excelName, workbook)) {
			logger.warn(new Date() + ":Create:" + excelName + i);
		}
	}

	/**
	 * True only when the path exists and is readable; a directory also passes.
	 */
	protected static boolean fileExit(String string) {
		File f = new File(string);
		if (f.exists() && f.canRead())
			return true;
		return false;
	}

	/**
	 * Numeric cells come back as Java double text (3 becomes "3.0"), and strings are lowercased
	 * and trimmed. Null cells and other types give "".
	 */
	protected static String getVal(Cell cell) {
		if (cell != null) {
			switch (cell.getCellType()) {
			case 0:
				return cell.getNumericCellValue() + "";
			case 1:
				return cell.getStringCellValue().toLowerCase().trim();
			default:
				break;
			}
		}
		return "";
	}

	/**
	 * Keeps showing a dialog and retrying the delete until the old file is gone, then writes. The
	 * finally block closes the workbook whether or not the write succeeded, so callers cannot
	 * reuse it. Any failure makes the result false.
	 */
	protected static boolean createExcelFile(String excelName, Workbook workbook) {
		boolean ret = true;
		File f = new File(excelName);
		if (f.exists()) {
			f.delete();
		}
		// the file could not be deleted (e.g. still open): ask the user to close it
		while (f.exists()) {
			JOptionPane.showMessageDialog(null,
					" Close the File:" + excelName);

			f.delete();

		}
		try (FileOutputStream outputStream = new FileOutputStream(excelName)) {
			outputStream.flush();
			workbook.write(outputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			ret = false;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		} finally {
			try {
				if (workbook != null) {
					workbook.close();

				}
			} catch (IOException e) {
				ret = false;
			}
		}
		return ret;

	}

	
	/**
	 * Writes the DOM with indentation through a default Transformer, then rewrites the result as
	 * UTF-8 text.
	 */
	protected static void saveNewXml(Document doc, String fileName) throws IOException, TransformerException {

		TransformerFactory transformerFactory = TransformerFactory.newInstance();

		Transformer transformer;

		transformer = transformerFactory.newTransformer();

		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(fileName));
		transformer.transform(source, result);

		File filePath = new File(fileName);
		String content;
		try (FileInputStream inputS = new  FileInputStream(filePath)) {
			content = IOUtils.toString(inputS, StandardCharsets.UTF_8);
		}
		// Rereads the file just written and writes it back as UTF-8, so the final file holds
		// exactly the decoded text; the input stream is closed before this output stream
		// truncates the same file.
		try (FileOutputStream outputS = new FileOutputStream(filePath)) {
			IOUtils.write(content, outputS, StandardCharsets.UTF_8);
		}
	}
	
	protected static void copyRow(Row destRow, Row sourceRow) {
		// Walks indexes 0 to getLastCellNum() - 1. A null source cell still leaves an empty cell
		// created at that index in destRow.
		for (int i = 0; i < sourceRow.getLastCellNum(); i++)

		{
			Cell oldCell = sourceRow.getCell(i);
			 Cell newCell = destRow.createCell(i);
			if (oldCell == null)

			{
				newCell = null;
				continue;
			}
			if (oldCell.getCellComment() != null)
				newCell.setCellComment(oldCell.getCellComment());
			if (oldCell.getHyperlink() != null)
				newCell.setHyperlink(oldCell.getHyperlink());
			// The type is set before the value, so each case writes a matching kind of value;
			// formulas are copied as text.
			newCell.setCellType(oldCell.getCellType());

			switch (oldCell.getCellType()) {
			case 0:
				newCell.setCellValue(oldCell.getNumericCellValue());
				break;
			case 1:
				newCell.setCellValue(oldCell.getRichStringCellValue());
				break;
			case 2:
				newCell.setCellFormula(oldCell.getCellFormula());
				break;
			case 3:
				newCell.setCellValue(oldCell.getStringCellValue());
				break;
			case 4:
				newCell.setCellValue(oldCell.getBooleanCellValue());
				break;
			case 5:
				newCell.setCellErrorValue(oldCell.getErrorCellValue());
				break;
			default:
				break;
			}
		}
	}
 
	/**
	 * Shared error text, reassignable like the other fields.
	 */
	public static String mesgErr = "ERROR! during the conversion procedure, one or more exchanges were not properly converted, due to missing destination flows in the package you choose as a reference. Please check that the Reference EF package is the one referred to the current version of the converter (EF 2.0-3.0) ";

	
}
