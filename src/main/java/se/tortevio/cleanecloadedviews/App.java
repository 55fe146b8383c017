/*
 * Scans the device driver archives under the PRICER_HOME install to collect label type ids whose
 * driver display type is segment, then deletes every ecloadedviews row except those for a segment
 * label type with a 'price' view. run calls findSegmentEsls before the delete because the SQL
 * placeholders and their values both come from the shared segmentEsls set. The database connection
 * is built from DatabaseConfiguration.xml with auto-commit off, so the delete lasts only through
 * the explicit commit.
 */
package se.tortevio.cleanecloadedviews;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.status.StatusLogger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.driver.EslDriverDeserializer;
import se.tortevio.esl.type.EslDriverType;

public class App {

    /**
     * Filled by findSegmentEsls and read by the delete. Because it is a set, a type id reported by
     * several driver files is bound only once.
     */
    private Set<Integer> segmentEsls = new HashSet<>();

    public static void main(String[] args) throws Exception {
        // Silences Log4j's internal status logger so only this tool's own println output appears.
        StatusLogger.getLogger().setLevel(Level.OFF);
        new App().run();
    }

    private void run() throws Exception {
        findSegmentEsls();
        System.out.println("Cleaning 'ecloadedviews' table");
        // The connection is closed after the delete whether or not the delete succeeds.
        try (Connection conn = getConnection()) {
            deleteRowsForAllButSegmentPriceViews(conn);
        }
    }

    private void findSegmentEsls() {
        EslDriverDeserializer deserializer = new EslDriverDeserializer(false);
        File driverDir = new File(System.getenv("PRICER_HOME") + File.separator + "R3Server" + File.separator + "DeviceFiles");

        // Every file in DeviceFiles is read as a zip archive.
        for(File f : driverDir.listFiles()) {
            try (FileInputStream in = new FileInputStream(f)) {
                ZipInputStream zipStream =
                        new ZipInputStream(new ByteArrayInputStream(IOUtils.toByteArray(in)));
                ZipEntry entry;
                // Only the first .json entry of each device file holds the driver
                while((entry = zipStream.getNextEntry()) != null) {
                    String entryName = entry.getName();
                    if (entryName.endsWith(".json")) {
                        // ZipInputStream reads return only the current entry's data, so the
                        // deserializer sees just this JSON entry.
                        EslDriverType driver = deserializer.getDriver(zipStream);
                        if (driver.getDisplayType() == EslDisplayType.SEGMENT) {
                            segmentEsls.add(driver.getType());
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Catching here means one unreadable or non-zip file is reported and skipped, and
                // the remaining files are still scanned.
                System.out.println("Could not load esl driver: " + f.getName());
            }
        }
    }

    /**
     * Builds one placeholder per segment type. For example, types {3, 7} give "pl.PLTYPEIDREF NOT
     * IN (?,?)" with parameters 1 and 2 bound in set iteration order, which does not matter for
     * NOT IN.
     */
    private void deleteRowsForAllButSegmentPriceViews(Connection conn) throws SQLException, IOException {
        // Keeps only rows whose label type is a segment ESL type and whose view type is 'price';
        // every other row matches one of the two conditions and is deleted. With no segment ESL
        // types, every row is deleted.
        String sql = "DELETE eclv  FROM ecloadedviews eclv " +
                      "JOIN pricerlabel pl " +         "ON pl.plid = eclv.PLID " +
                      "JOIN ecview ecv " +  "ON ecv.id = eclv.ECVIEW_ID " +
                      "WHERE " + (segmentEsls.isEmpty() ? "TRUE " :
                      "pl.PLTYPEIDREF NOT IN (" + Stream.generate(() -> "?").limit(segmentEsls.size())
                                                              .collect(Collectors.joining(",")) + ") ") +
                      "OR ecv.type <> 'price'";
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            // JDBC parameter indices start at 1.
            int i = 1;
            for (Integer segmentEsl : segmentEsls) {
                statement.setInt(i++, segmentEsl);
            }

            int rowCount = statement.executeUpdate();
            System.out.println("Removed " + rowCount + " rows");
            // Needed because getConnection turns auto-commit off; without it the deletion would
            // not be made permanent.
            conn.commit();
        }
    }

    private Connection getConnection()
            throws SQLException, ParserConfigurationException, SAXException, IOException {
        String pricer_home = System.getenv("PRICER_HOME");

        File configurationFile
                = new File(new File(new File(pricer_home, "R3Server"), "config"),
                           "DatabaseConfiguration.xml");

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // External entities, XInclude and entity expansion are turned off, so only the file's own
        // content is parsed.
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setXIncludeAware(false);
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(configurationFile);

        // Each setting is the text of the first element with that tag. If a tag is absent, item(0)
        // returns null and the call throws.
        String databaseAddress = doc.getElementsByTagName("DatabaseAddress")
                .item(0).getTextContent();

        String database = doc.getElementsByTagName("Database")
                .item(0).getTextContent();

        String user = doc.getElementsByTagName("User")
                .item(0).getTextContent();

        String passwd = doc.getElementsByTagName("Password")
                .item(0).getTextContent();

        String urlPart = doc.getElementsByTagName("Url")
                .item(0).getTextContent();

        String port = doc.getElementsByTagName("Port")
                .item(0).getTextContent();

        // For example, Url part U, address "dbhost", port "5000" and database "labels" give U +
        // "dbhost:5000/labels".
        String url = urlPart + databaseAddress + ":" + port + "/" + database;

        Connection connection = DriverManager.getConnection(url, user, passwd);
        connection.setAutoCommit(false);

        return connection;
    }
}
