package de.cysatro.vce.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Generiert eine CSV-Datei aus dem ImportResults-JSON-Array des VCE-Importers
 * und speichert diese im 'import-results'-Unterordner.
 *
 * UTF-8 ohne BOM wird verwendet.
 */
public class ImportResultsCsvWriter {

    private ImportResultsCsvWriter() {}

    /**
     * Erstellt die CSV-Datei aus dem ImportResults-Array und speichert sie.
     *
     * @param importResults Das ImportResults-JSON-Array aus dem VCE-Importer
     * @param logDir Der Log-Ausgabeordner
     * @param schoolID Die SchoolID (wird als Teil des Dateinamens verwendet)
     * @return Der Pfad zur erstellten CSV-Datei
     * @throws IOException wenn das Schreiben fehlschlägt
     */
    public static Path write(JSONArray importResults, String logDir, String schoolID) throws IOException {
        Path targetDir = Paths.get(logDir, "import-results");
        Files.createDirectories(targetDir);

        // Second resolution. A second write for the same school within one second reuses the name
        // and overwrites the first file.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Only letters, digits, '_' and '-' remain, so "ab/c d" becomes "ab_c_d" and no path
        // separator gets in. A null ID becomes "unknown".
        String safeSchoolID = (schoolID != null) ? schoolID.replaceAll("[^a-zA-Z0-9_-]", "_") : "unknown";
        String fileName = "import_results_" + timestamp + "_" + safeSchoolID + ".csv";

        Path targetFile = targetDir.resolve(fileName);
        String csvContent = buildCsv(importResults);
        Files.write(targetFile, csvContent.getBytes(StandardCharsets.UTF_8));

        return targetFile;
    }

    /**
     * Baut den CSV-String aus dem JSON-Array auf.
     * Header wird aus allen vorkommenden Keys abgeleitet.
     */
    private static String buildCsv(JSONArray importResults) {
        // Header aus allen vorkommenden Keys ableiten (Reihenfolge des ersten Auftretens)
        LinkedHashSet<String> headers = new LinkedHashSet<>();
        // Each element must be a JSONObject with String keys, or a ClassCastException follows. An
        // empty array yields just an empty header line.
        for (Object obj : importResults) {
            JSONObject row = (JSONObject) obj;
            for (Object key : row.keySet()) {
                headers.add((String) key);
            }
        }

        StringBuilder csv = new StringBuilder();

        // Header-Zeile
        csv.append(csvRow(headers));

        // Datenzeilen
        for (Object obj : importResults) {
            JSONObject row = (JSONObject) obj;
            ArrayList<String> values = new ArrayList<>();
            for (String header : headers) {
                // A missing key or JSON null becomes an empty field, so every row has one field
                // per header.
                Object value = row.get(header);
                values.add(value == null ? "" : value.toString());
            }
            csv.append(csvRow(values));
        }

        return csv.toString();
    }

    /**
     * Baut eine einzelne CSV-Zeile mit Semikolon als Trennzeichen.
     */
    private static String csvRow(Collection<String> fields) {
        StringBuilder row = new StringBuilder();
        boolean first = true;
        for (String field : fields) {
            if (!first) {
                row.append(";");
            }
            // Felder immer in Anführungszeichen einschließen, interne " escapen
            row.append("\"").append(field.replace("\"", "\"\"")).append("\"");
            first = false;
        }
        row.append("\n");
        return row.toString();
    }
}
