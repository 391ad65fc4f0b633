/*
 * Checks general.Util's spreadsheet helpers on in-memory Apache POI HSSF workbooks and in a
 * temporary folder, along with its left-padding helper and number check.
 */
package general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

public class UtilTest {

	@Test
	public void copyRowCopiesEachCellTypeAndGetValReadsThem() throws Exception {
		Workbook workbook = new HSSFWorkbook();
		Row source = workbook.createSheet().createRow(0);
		source.createCell(0).setCellValue(5);
		// Cell 2 is left absent, between the string and the formula cells.
		source.createCell(1).setCellValue("  Kg CO2 ");
		source.createCell(3).setCellFormula("A1*2");
		Row dest = workbook.createSheet().createRow(0);

		Util.copyRow(dest, source);

		// getVal gives numeric cells as a double's text, and string cells trimmed and lowercased.
		assertEquals("5.0", Util.getVal(dest.getCell(0)));
		assertEquals("kg co2", Util.getVal(dest.getCell(1)));
		// Type 3 is POI's blank type, so copyRow is expected to create a blank cell for the source
		// gap.
		assertEquals(3, dest.getCell(2).getCellType());
		assertEquals("A1*2", dest.getCell(3).getCellFormula());
		assertEquals("", Util.getVal(null));
		workbook.close();
	}

	@Test
	public void createExcelFileWritesAReadableWorkbookOrReturnsFalse() throws Exception {
		File folder = Files.createTempDirectory("excel").toFile();
		String name = new File(folder, "out.xls").getPath();
		Workbook workbook = new HSSFWorkbook();
		workbook.createSheet("data").createRow(0).createCell(0).setCellValue("value");

		// A written workbook must read back with its sheet name and value.
		assertTrue(Util.createExcelFile(name, workbook));
		try (Workbook read = new HSSFWorkbook(new FileInputStream(name))) {
			assertEquals("value", read.getSheet("data").getRow(0).getCell(0).getStringCellValue());
		}
		// The folder "missing" does not exist, so writing fails and the method is expected to
		// return false rather than throw.
		assertFalse(Util.createExcelFile(new File(folder, "missing/out.xls").getPath(), new HSSFWorkbook()));
	}

	@Test
	public void formatForLeghPadsShortValuesOnly() {
		// Pads on the left with "0" up to length 3; longer values come back unchanged.
		assertEquals("007", Util.formatForLegh("7", 3, "0"));
		assertEquals("1234", Util.formatForLegh("1234", 3, "0"));
	}

	@Test
	public void checkIsNumberFollowsParseDouble() {
		// Exponent notation counts as a number; letters do not.
		assertTrue(Util.checkIsNumber("1e3"));
		assertFalse(Util.checkIsNumber("abc"));
	}
}
