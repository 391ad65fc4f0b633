/*
 * Merges and updates process datasets stored as XML. Two folder dialogs pick a package folder and
 * a folder of process files. Each process file is parsed, its flow references are renamed through
 * a mapping read from the package, and its exchange versions and descriptions are refreshed from
 * the referenced flow files. Exchanges that share a flow id and location are summed into one when
 * the flow is an elementary flow, and two compliance declarations loaded from the package are
 * added when the process lacks them. The folders set in main and the mapUUID table filled by
 * preparemap are the state convertProcesses reads, so both must be in place before any process is
 * examined, and a file is written back with a raised version only when something changed.
 */
import general.Util;

import java.io.File;
import java.util.HashMap;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StartConverterEF extends Util {

	/**
	 * Maps an old flow UUID to its replacement, both lowercased and trimmed; filled once by
	 * preparemap and read by the first exchange pass. When an old id appears twice in the mapping
	 * file, the last mapping read wins.
	 */
	static final HashMap<String, String> mapUUID = new HashMap<String, String>();
	/**
	 * These refObjectId values are checked against the compliance system references already in a
	 * process; when one is absent, the matching template (compliance1.xml for this id,
	 * complianceOur.xml for the next) is appended.
	 */
	static final String compliance1Id = "66279383-8dc3-46c1-80d1-99866cc01e6a";
	static final String complianceOurId = "6f4bba3d-abe6-4d46-be33-796529910bc9";

	public static void main(String[] args) throws ParserConfigurationException {

		// The root logger gets a console appender and an applog.txt file appender sharing one
		// pattern at DEBUG, so every logger in the program writes to both.
		PatternLayout layout = new PatternLayout();
		String conversionPattern = "%-7p %d [%t] %c %x - %m%n";
		layout.setConversionPattern(conversionPattern);

		ConsoleAppender consoleAppender = new ConsoleAppender();
		consoleAppender.setLayout(layout);
		consoleAppender.activateOptions();

		FileAppender fileAppender = new FileAppender();
		fileAppender.setFile("applog.txt");
		fileAppender.setLayout(layout);
		fileAppender.activateOptions();

		Logger rootLogger = Logger.getRootLogger();
		rootLogger.setLevel(Level.DEBUG);
		rootLogger.addAppender(consoleAppender);
		rootLogger.addAppender(fileAppender);
		
		Logger logger = Logger.getLogger(StartConverterEF.class);
		logger.debug("this is a debug log message");
		logger.info("this is a information log message");
		logger.warn("this is a warning log message");

		JFileChooser fileChooser = new JFileChooser();

		// Both folder fields start here, so a cancelled dialog leaves this default in place rather
		// than leaving the field unset.
		String folder = "C:\\";
		folderPackage = folder;
		folderProcess = folder;
		fileChooser.setDialogTitle("Choose Folder EF 3.0 PACKAGE:");
		fileChooser.setCurrentDirectory(new File(folder));
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int result = fileChooser.showOpenDialog(null);

		if (result == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			folderPackage = selectedFile.getAbsolutePath();
			// The next dialog starts in the parent of the chosen folder, or in the folder itself
			// when it is a drive root.
			folder = selectedFile.getParent() != null ? selectedFile.getParent() : folderPackage;
		}

		// The same chooser is reused; its start directory is reset to the folder computed from the
		// first choice.
		fileChooser.setDialogTitle("Choose Folder with processes:");
		fileChooser.setCurrentDirectory(new File(folder));
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int result1 = fileChooser.showOpenDialog(null);

		if (result1 == JFileChooser.APPROVE_OPTION) {
			File selectedFile = fileChooser.getSelectedFile();
			folderProcess = selectedFile.getAbsolutePath();
			folder = selectedFile.getParent();
		}

		convertProcesses(logger);

	}

	/**
	 * The whole conversion runs in one try block, so the first exception of any kind ends the loop
	 * over files. Files already saved stay written, and the finished dialog still appears.
	 */
	private static void convertProcesses(Logger logger) throws ParserConfigurationException {

		preparemap();
		
		// Two builders are made; the second parses flow files in the first exchange pass, and the
		// first parses the templates, the process files and the flow files in the last pass.
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// no external entities
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

		DocumentBuilderFactory docBuilderFactorySecond = DocumentBuilderFactory.newInstance();
		docBuilderFactorySecond.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactorySecond.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilderSecond = docBuilderFactorySecond.newDocumentBuilder();

		try {

			// Templates are read once and copied into each process with importNode, so one
			// template can be added to many files.
			Document compliance1Doc = docBuilder.parse(folderPackage + "//other//" + "compliance1.xml");
			compliance1Doc.getDocumentElement().normalize();
			Element compliance1 = (Element) compliance1Doc.getElementsByTagName("compliance").item(0);

			Document complianceOurDoc = docBuilder.parse(folderPackage + "//other//" + "complianceOur.xml");
			complianceOurDoc.getDocumentElement().normalize();
			Element complianceOur = (Element) complianceOurDoc.getElementsByTagName("compliance").item(0);

			File path = new File(folderProcess);
			// listFiles returns null when folderProcess is not a readable directory; the resulting
			// exception is caught below. Subfolders are skipped by the isFile check.
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					Document processDoc = docBuilder.parse(files[i]);
					processDoc.getDocumentElement().normalize();

					boolean changeFile=false;

					XPathFactory xPathfactory = XPathFactory.newInstance();
					XPath xpath = xPathfactory.newXPath();

					NodeList exchanges = (NodeList) xpath.evaluate("//exchange", processDoc, XPathConstants.NODESET);
					// exchangeKeys marks each flow id plus location as seen once (the value is the
					// key itself) or more than once (the value is OK). meanAmounts and
					// resultingAmounts hold running sums as strings for repeated keys.
					HashMap<String, String> exchangeKeys = new HashMap<String, String>();
					HashMap<String, String> meanAmounts = new HashMap<String, String>();
					HashMap<String, String> resultingAmounts = new HashMap<String, String>();
					
					for (int j = 0; j < exchanges.getLength(); j++) {
						Node node = exchanges.item(j);

						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) node;
							String id = ((Element) elem.getElementsByTagName("referenceToFlowDataSet").item(0))
									.getAttribute("refObjectId");
							String version = ((Element) elem.getElementsByTagName("referenceToFlowDataSet").item(0))
									.getAttribute("version");

							// The lookup uses refObjectId as written in the file, while mapUUID
							// keys are lowercased and trimmed, so only ids already in that form
							// are renamed.
							if (mapUUID.containsKey(id)) {
								
								changeFile=true;
								
								id = mapUUID.get(id);
								((Element) elem.getElementsByTagName("referenceToFlowDataSet").item(0))
										.setAttribute("refObjectId", id);
								((Element) elem.getElementsByTagName("referenceToFlowDataSet").item(0))
								.setAttribute("uri", "../flows/" + id+".xml");

							}

							// This check comes after the rename, so the flow file of the new id is
							// the one read.
							if (fileExit(folderPackage + ILCD + FLOW + id +".xml")) {
								Document flowDoc = docBuilderSecond
										.parse(folderPackage + ILCD + FLOW + id + ".xml");
								// The flow's version is lowercased and copied to the exchange's
								// version attribute only when it is non-empty and differs ignoring
								// case. A flow without common:dataSetVersion throws here and stops
								// the run.
								String versionVal = flowDoc.getElementsByTagName("common:dataSetVersion").item(0)
										.getTextContent().toLowerCase();
								if (versionVal != null && versionVal.length() > 0 && !versionVal.equalsIgnoreCase(version)) {
									((Element) elem.getElementsByTagName("referenceToFlowDataSet").item(0))
											.setAttribute("version", versionVal);

								}
								// The description is the first baseName text plus the last
								// common:category in brackets; for example, name Water with
								// categories Emissions and To water gives Water [To water].
								String shortDescription = (String) xpath.evaluate("//baseName[1]/text()",
										flowDoc, XPathConstants.STRING);
								NodeList categories = flowDoc.getElementsByTagName("common:category");
								if (categories.getLength() > 0) {
									shortDescription = shortDescription + " ["
											+ categories.item(categories.getLength() - 1)
													.getTextContent()
											+ "]";
								}
								elem.getElementsByTagName("common:shortDescription").item(0)
								.setTextContent(shortDescription);

							}
							String loca="";
							if (elem.getElementsByTagName("location") != null && elem.getElementsByTagName("location").item(0) != null)
							{
								loca = elem.getElementsByTagName("location").item(0).getTextContent().trim(); 
							}
						
							// The key is the id joined to the trimmed location; for example, id
							// abc and location DE give abcDE, and the second exchange with that
							// key turns its value into OK.
							if (exchangeKeys.containsKey(id + loca )) {
								
								exchangeKeys.put(id + loca, "OK");
								
							} else {
								
								exchangeKeys.put(id + loca, id + loca);
							}

						}
					}

					// Collects the refObjectId of every compliance system reference already
					// present, so no declaration is added twice.
					NodeList compliances = (NodeList) xpath.evaluate("//compliance", processDoc, XPathConstants.NODESET);
					HashMap<String, String> complianceIds = new HashMap<String, String>();
					for (int j = 0; j < compliances.getLength(); j++) {
						Node node = compliances.item(j);

						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) node;
							if (elem.getElementsByTagName("common:referenceToComplianceSystem").item(0) != null) {
								String idRef = ((Element) elem.getElementsByTagName("common:referenceToComplianceSystem").item(0))
										.getAttribute("refObjectId");
								complianceIds.put(idRef, idRef);

							}
						}
					}

					// create tag <complianceDeclarations>
					if (processDoc.getElementsByTagName("complianceDeclarations").item(0) == null) {

						// A missing complianceDeclarations element is created under the first
						// modellingAndValidation element, so the appends below find a parent; a
						// process without modellingAndValidation throws here.
						Element complianceDeclarations = processDoc.createElement("complianceDeclarations");

						Element modellingAndValidation = (Element) processDoc.getElementsByTagName("modellingAndValidation").item(0);
                        modellingAndValidation.appendChild(complianceDeclarations);
                        changeFile=true;

					}

					if (!complianceIds.containsKey(compliance1Id)) {

						Element complianceDeclarations = (Element) processDoc.getElementsByTagName("complianceDeclarations").item(0);

						Node imported = processDoc.importNode(compliance1, true);
						complianceDeclarations.appendChild(imported);
						changeFile=true;
					}

					if (!complianceIds.containsKey(complianceOurId)) {

						Element complianceDeclarations = (Element) processDoc.getElementsByTagName("complianceDeclarations").item(0);

						Node imported = processDoc.importNode(complianceOur, true);
						complianceDeclarations.appendChild(imported);
						changeFile=true;
					}

					// The second pass sums amounts for every exchange whose key occurs more than
					// once, whatever the flow type. For example, two exchanges with the same key
					// and meanAmount 1.5 and 2.5 leave 4.0 in meanAmounts.
					for (int j = 0; j < exchanges.getLength(); j++) {
						Node node = exchanges.item(j);

						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) node;
							String id = ((Element) elem.getElementsByTagName("referenceToFlowDataSet").item(0))
									.getAttribute("refObjectId");
						
							String loca="";
							if (elem.getElementsByTagName("location") != null && elem.getElementsByTagName("location").item(0) != null)
							{
								loca = elem.getElementsByTagName("location").item(0).getTextContent().trim(); 
							}
						
							// This uses the refObjectId as rewritten by the mapping in the first
							// loop, so the key matches the one stored in exchangeKeys. Every exchange
							// was recorded there, so get never returns null here.
							if (exchangeKeys.get(id + loca).equalsIgnoreCase("OK")) {
			
								// Both amounts must be present and parse as numbers; otherwise the
								// parse throws and the run ends.
								Double meanAmount = Double.parseDouble(elem.getElementsByTagName("meanAmount").item(0).getTextContent());
								Double resultingAmount = Double.parseDouble(elem.getElementsByTagName("resultingAmount").item(0).getTextContent());
								if (meanAmounts.containsKey(id+loca)) {
								
									meanAmount = Double.parseDouble(meanAmounts.get(id+loca)) + meanAmount;
									resultingAmount = Double.parseDouble(resultingAmounts.get(id+loca)) + resultingAmount;
								}
								meanAmounts.put(id+loca, meanAmount + "");
								resultingAmounts.put(id+loca, resultingAmount + "");
								
								
							}
						}
					}
					// The third pass merges only elementary flows. The first exchange with a
					// repeated key receives the sums and its map entries are removed, so each
					// later exchange with that key finds no entry and is removed from its parent.
					// Repeated keys of other flow types keep all their exchanges with their
					// original amounts.
					for (int j = 0; j < exchanges.getLength(); j++) {
						Node node = exchanges.item(j);
						
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							Element elem = (Element) node;
							String id = ((Element) elem.getElementsByTagName("referenceToFlowDataSet").item(0))
									.getAttribute("refObjectId");
							if (fileExit(folderPackage + ILCD + FLOW + id +".xml")) {
								Document flowDoc = docBuilder
										.parse(folderPackage + ILCD + FLOW + id + ".xml");
								// The flow type is read from f:typeOfDataSet; a flow without that
								// element leaves its exchanges untouched.
								if (flowDoc.getElementsByTagName("f:typeOfDataSet").item(0)!=null  && flowDoc.getElementsByTagName("f:typeOfDataSet").item(0).getTextContent().trim().equalsIgnoreCase("Elementary flow")) {
									String loca="";
									if (elem.getElementsByTagName("location") != null && elem.getElementsByTagName("location").item(0) != null)
									{
										loca = elem.getElementsByTagName("location").item(0).getTextContent().trim(); 
									}
									if (exchangeKeys.containsKey(id + loca) && exchangeKeys.get(id +loca).equalsIgnoreCase("OK")) {
										// changeFile is set for every repeated elementary
										// exchange, both the one that is updated and the ones that
										// are removed.
										changeFile=true;
											if (meanAmounts.containsKey(id+loca)) {
											
												Double meanAmount = Double.parseDouble(meanAmounts.get(id+loca));
												// floatValue narrows the double sum, so the written
												// text can be rounded; for example, 0.1 plus 0.2 is
												// written as 0.3 rather than 0.30000000000000004.
												elem.getElementsByTagName("meanAmount").item(0).setTextContent(meanAmount.floatValue()+"");
											
												Double resultingAmount = Double.parseDouble(resultingAmounts.get(id+loca));
												elem.getElementsByTagName("resultingAmount").item(0).setTextContent(resultingAmount.floatValue()+"");
												
												meanAmounts.remove(id+loca);
												resultingAmounts.remove(id+loca);
											}else {
												elem.getParentNode().removeChild(elem);
											}

									}									
									
									
									
									
								}								
							}
						}
					}
					
	
					// The version text is split after its sixth character: the first six are kept,
					// and the rest must parse as an integer, which is incremented and passed to
					// formatForLegh with 3 and 0. For 01.00.004 the kept prefix is 01.00. and the
					// number becomes 5. A non-numeric tail throws and ends the run.
					if(changeFile)
					{
						Element versionProces = (Element) processDoc.getElementsByTagName("common:dataSetVersion").item(0);
						String val = versionProces.getTextContent();
						int nextVersion = Integer.parseInt(val.substring(6).trim()) + 1;

						versionProces.setTextContent(val.substring(0, 6) + formatForLegh(nextVersion + "", 3, "0"));
						// The updated document replaces the source file of the same name in
						// folderProcess.
						saveNewXml(processDoc, folderProcess + "//" + files[i].getName());
						logger.warn(files[i].getName() + "-UPDATED");
						
					}else
					{
						logger.warn(files[i].getName() + " -NO CHANGES");
					}
			
			
				}
			}

		} catch (TransformerException tfe) {
			// Errors go only to standard output, not to the configured logger.
			System.out.println(tfe.toString());
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		// This dialog is shown after both a full run and a caught failure.
		JOptionPane.showMessageDialog(null, "The conversion process is finished");
		System.out.println("END");

	}

	/**
	 * Reads the mapping file at folderPackage plus mapFile and fills mapUUID from the uuid_old and
	 * uuid_new attributes of each flow's referenceToDataSet. At the first new id whose flow path
	 * fileExit rejects, mesgErr is shown and the program exits, so a partly built map is never
	 * used.
	 */
	private static void preparemap() throws ParserConfigurationException {

		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// no external entities
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

		XPathFactory xPathfactory = XPathFactory.newInstance();
		XPath xpath = xPathfactory.newXPath();

		try {
			Document processDoc = docBuilder.parse(folderPackage + mapFile);
			processDoc.getDocumentElement().normalize();
			NodeList list = (NodeList) xpath.evaluate("//flow", processDoc, XPathConstants.NODESET);
			for (int y = 0; y < list.getLength(); y++) {

				Node node = list.item(y);

				if (node.getNodeType() == Node.ELEMENT_NODE) {

					Element elem = (Element) node;
					if (elem.getElementsByTagName("referenceToDataSet").getLength() > 0) {
						String key = ((Element) elem.getElementsByTagName("referenceToDataSet").item(0))
								.getAttribute("uuid_old").toLowerCase().trim();
						String keyvalue = ((Element) elem.getElementsByTagName("referenceToDataSet").item(0))
								.getAttribute("uuid_new").toLowerCase().trim();
						if (fileExit(folderPackage + ILCD + FLOW + keyvalue +".xml")) {

							mapUUID.put(key, keyvalue);
						} else {
							JOptionPane.showMessageDialog(null, mesgErr);
							System.exit(0);
						}
					}
				}
			}

		

		} catch (Exception e) {
			// Without the mapping no old flow id could be renamed, so the program exits here too.
			System.out.println(e.toString());
			JOptionPane.showMessageDialog(null, "ERROR! the mapping file cannot be read: " + e.toString());
			System.exit(0);
		}

	}

}
