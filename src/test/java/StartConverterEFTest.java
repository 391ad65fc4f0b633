/*
 * Builds a temporary package folder (mapping file, two compliance files, two flow files) and a
 * process folder with two process files, runs StartConverterEF's convertProcesses once through
 * reflection before the tests, then parses the rewritten a.xml for them to read. The static fields
 * hold state shared by the tests: the original a.xml text, the process folder, b.xml's bytes
 * before conversion and the parsed result. The tests check the flow id mapping, the version and
 * short description taken from the flow file, the added compliance block, the merging of duplicate
 * exchanges, the version bump, and that b.xml is left alone. The last test uses its own folders
 * with no mapping file and expects a.xml to stay unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import general.Util;

/**
 * Runs the conversion step that main starts once both folders are chosen, on a small package
 * and two process files written here.
 */
public class StartConverterEFTest {

	/**
	 * OLD has no flow file and appears only as uuid_old in the mapping; AIR is its target and an
	 * elementary flow; PRODUCT is a product flow.
	 */
	static final String OLD = "00000000-0000-0000-0000-0000000000aa", AIR = "00000000-0000-0000-0000-0000000000bb",
			PRODUCT = "00000000-0000-0000-0000-0000000000cc";
	static final String HEAD = "<processDataSet xmlns=\"http://lca.jrc.it/ILCD/Process\" xmlns:common=\"http://lca.jrc.it/ILCD/Common\">\n";
	/**
	 * Both process files start at 01.00.004, and a saved file is expected to end up at 01.00.005.
	 */
	static final String VERSION = "<administrativeInformation><publicationAndOwnership><common:dataSetVersion>01.00.004</common:dataSetVersion></publicationAndOwnership></administrativeInformation>\n";

	static String processA;
	static Path processes;
	static byte[] unchangedBefore;
	static Document converted;

	/**
	 * The reference carries version 01.00.000 and short description "old", so any other value read
	 * back after conversion must have been written by the converter; meanAmount and
	 * resultingAmount get the same amount.
	 */
	static String exchange(String flow, String location, String amount) {
		return "<exchange><referenceToFlowDataSet refObjectId=\"" + flow + "\" uri=\"../flows/" + flow
				+ ".xml\" version=\"01.00.000\"><common:shortDescription>old</common:shortDescription></referenceToFlowDataSet>"
				+ "<location>" + location + "</location><meanAmount>" + amount + "</meanAmount><resultingAmount>"
				+ amount + "</resultingAmount></exchange>\n";
	}

	/**
	 * Every flow built here has the level 1 category "Emissions to air" and version 03.00.003,
	 * which the tests expect to see copied into the references.
	 */
	static String flow(String type, String name) {
		return "<f:flowDataSet xmlns:f=\"http://lca.jrc.it/ILCD/Flow\" xmlns:common=\"http://lca.jrc.it/ILCD/Common\">"
				+ "<f:flowInformation><f:dataSetInformation><f:name><f:baseName>" + name + "</f:baseName></f:name>"
				+ "<common:category level=\"0\">Emissions</common:category><common:category level=\"1\">Emissions to air</common:category>"
				+ "</f:dataSetInformation></f:flowInformation><f:modellingAndValidation><f:LCIMethod><f:typeOfDataSet>" + type
				+ "</f:typeOfDataSet></f:LCIMethod></f:modellingAndValidation><f:administrativeInformation><f:publicationAndOwnership>"
				+ "<common:dataSetVersion>03.00.003</common:dataSetVersion></f:publicationAndOwnership></f:administrativeInformation></f:flowDataSet>";
	}

	/**
	 * The fragment declares the common namespace itself, so it parses on its own as a file under
	 * other/ and also inside a process file.
	 */
	static String compliance(String id) {
		return "<compliance><common:referenceToComplianceSystem xmlns:common=\"http://lca.jrc.it/ILCD/Common\" refObjectId=\"" + id
				+ "\"/></compliance>";
	}

	static void write(Path file, String content) throws Exception {
		// Creates nested folders such as other/ and ILCD/flows/ before the file is written.
		Files.createDirectories(file.getParent());
		Files.write(file, content.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeClass
	public static void convert() throws Exception {
		Path pack = Files.createTempDirectory("package");
		processes = Files.createTempDirectory("processes");
		// The first flow element is empty; only the second holds the OLD to AIR pair.
		write(pack.resolve("other/MappingDataSet_v2-3.xml"), "<mapping><flow/><flow><referenceToDataSet uuid_old=\"" + OLD
				+ "\" uuid_new=\"" + AIR + "\"/></flow></mapping>");
		write(pack.resolve("other/compliance1.xml"), compliance("66279383-8dc3-46c1-80d1-99866cc01e6a"));
		write(pack.resolve("other/complianceOur.xml"), compliance("6f4bba3d-abe6-4d46-be33-796529910bc9"));
		write(pack.resolve("ILCD/flows/" + AIR + ".xml"), flow("Elementary flow", "carbon dioxide"));
		write(pack.resolve("ILCD/flows/" + PRODUCT + ".xml"), flow("Product flow", "steel"));
		// Five exchanges: OLD RER 1.5, AIR RER 2.5, AIR DE 7, PRODUCT RER 1, PRODUCT RER 2; once
		// OLD maps to AIR, the first two name the same flow at the same location.
		processA = HEAD + "<modellingAndValidation/>\n" + VERSION + "<exchanges>\n" + exchange(OLD, "RER", "1.5")
				+ exchange(AIR, "RER", "2.5") + exchange(AIR, "DE", "7") + exchange(PRODUCT, "RER", "1")
				+ exchange(PRODUCT, "RER", "2") + "</exchanges></processDataSet>";
		write(processes.resolve("a.xml"), processA);
		// b.xml already holds both compliance references in the same order as the package files.
		write(processes.resolve("b.xml"), HEAD + "<modellingAndValidation><complianceDeclarations>"
				+ compliance("66279383-8dc3-46c1-80d1-99866cc01e6a") + compliance("6f4bba3d-abe6-4d46-be33-796529910bc9")
				+ "</complianceDeclarations></modellingAndValidation>\n" + VERSION + "<exchanges>\n"
				+ exchange(PRODUCT, "RER", "1") + "</exchanges></processDataSet>");
		// Read before conversion so the test can compare b.xml byte for byte afterwards.
		unchangedBefore = Files.readAllBytes(processes.resolve("b.xml"));

		convertProcesses(pack, processes);
		// The default factory is not namespace aware, so the tests look elements up by their
		// prefixed names, such as common:shortDescription.
		converted = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(processes.resolve("a.xml").toFile());
	}

	/** Runs the conversion; headless, it stops at the first message, the closing one on success. */
	static void convertProcesses(Path pack, Path processes) throws Exception {
		// The conversion reads both folders from these static Util fields, so each call overwrites
		// what the previous call set.
		Util.folderPackage = pack.toString();
		Util.folderProcess = processes.toString();
		Method convertProcesses = StartConverterEF.class.getDeclaredMethod("convertProcesses", Logger.class);
		// Allows the call even if the method is not public; invoke with a null target requires it
		// to be static.
		convertProcesses.setAccessible(true);
		try {
			convertProcesses.invoke(null, Logger.getLogger(StartConverterEFTest.class));
		} catch (InvocationTargetException e) {
			// Reflection wraps whatever the method throws; a HeadlessException from a message
			// dialog is accepted, any other cause fails the test, and a normal return also passes.
			assertTrue(e.getCause() instanceof HeadlessException);
		}
	}

	/**
	 * Takes the exchange at this index in document order after conversion and returns its first
	 * flow reference.
	 */
	static Element reference(int exchange) {
		return (Element) ((Element) converted.getElementsByTagName("exchange").item(exchange))
				.getElementsByTagName("referenceToFlowDataSet").item(0);
	}

	static String text(Element parent, String tag) {
		// Reads the first matching descendant; a missing tag causes a NullPointerException rather
		// than an assertion failure.
		return parent.getElementsByTagName(tag).item(0).getTextContent();
	}

	@Test
	public void oldFlowIdIsMappedToTheNewFlow() {
		// Exchange 0 originally referred to OLD.
		assertEquals(AIR, reference(0).getAttribute("refObjectId"));
		assertEquals("../flows/" + AIR + ".xml", reference(0).getAttribute("uri"));
	}

	@Test
	public void versionAndShortDescriptionComeFromTheFlowFile() {
		assertEquals("03.00.003", reference(0).getAttribute("version"));
		assertEquals("carbon dioxide [Emissions to air]", text(reference(0), "common:shortDescription"));
		// After merging, index 2 is the first PRODUCT exchange, whose flow file's category also
		// gives "Emissions to air".
		assertEquals("steel [Emissions to air]", text(reference(2), "common:shortDescription"));
	}

	@Test
	public void missingComplianceBlocksAreAdded() {
		NodeList declarations = converted.getElementsByTagName("complianceDeclarations");
		// a.xml had an empty modellingAndValidation, so exactly one declaration block must be
		// inserted there, holding the two references in the same order as b.xml.
		assertEquals(1, declarations.getLength());
		assertEquals("modellingAndValidation", declarations.item(0).getParentNode().getNodeName());
		NodeList systems = ((Element) declarations.item(0)).getElementsByTagName("common:referenceToComplianceSystem");
		assertEquals(2, systems.getLength());
		assertEquals("66279383-8dc3-46c1-80d1-99866cc01e6a", ((Element) systems.item(0)).getAttribute("refObjectId"));
		assertEquals("6f4bba3d-abe6-4d46-be33-796529910bc9", ((Element) systems.item(1)).getAttribute("refObjectId"));
	}

	@Test
	public void duplicateElementaryFlowsOfOneLocationAreMerged() {
		NodeList exchanges = converted.getElementsByTagName("exchange");
		// Five exchanges become four: 1.5 + 2.5 gives "4.0" in both amounts; the DE exchange keeps
		// its text "7"; the two PRODUCT exchanges at RER stay separate, keeping "1" and "2".
		assertEquals(4, exchanges.getLength());
		assertEquals("4.0", text((Element) exchanges.item(0), "meanAmount"));
		assertEquals("4.0", text((Element) exchanges.item(0), "resultingAmount"));
		assertEquals("DE", text((Element) exchanges.item(1), "location"));
		assertEquals("7", text((Element) exchanges.item(1), "meanAmount"));
		assertEquals("1", text((Element) exchanges.item(2), "meanAmount"));
		assertEquals("2", text((Element) exchanges.item(3), "meanAmount"));
	}

	@Test
	public void onlyChangedFilesAreSavedWithTheirVersionBumped() throws Exception {
		// The last field of 01.00.004 goes up by one.
		assertEquals("01.00.005", converted.getElementsByTagName("common:dataSetVersion").item(0).getTextContent());
		// b.xml needed no compliance change, and the test expects it not to be rewritten at all.
		assertArrayEquals(unchangedBefore, Files.readAllBytes(processes.resolve("b.xml")));
	}

	@Test
	public void withoutTheMappingFileNoProcessIsTouched() throws Exception {
		Path pack = Files.createTempDirectory("package");
		Path processes = Files.createTempDirectory("processes");
		// Both compliance files are present, so the missing mapping file is the only difference
		// from the shared setup.
		write(pack.resolve("other/compliance1.xml"), compliance("66279383-8dc3-46c1-80d1-99866cc01e6a"));
		write(pack.resolve("other/complianceOur.xml"), compliance("6f4bba3d-abe6-4d46-be33-796529910bc9"));
		write(processes.resolve("a.xml"), processA);
		convertProcesses(pack, processes);
		// The file must match the original text exactly, not just parse to the same content.
		assertEquals(processA, new String(Files.readAllBytes(processes.resolve("a.xml")), StandardCharsets.UTF_8));
	}
}
