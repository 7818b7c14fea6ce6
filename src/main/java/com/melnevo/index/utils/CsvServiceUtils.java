package com.melnevo.index.utils;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.framework.util.ResponseUtils;
import org.solmerio.lib.commons.function.ConsumerWithTwoExceptions;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class CsvServiceUtils {
    /** CSV file extension. */
    public static final String CSV_FILE_EXTENSION = "csv";

    /**
     * Generates a response from the given callback. The data passed to the callback can be used to write information to
     * the response to be downloadable as a CSV file on the client-side.
     */
    public static Response createCsvResponse(String csvFileName,
                                             ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
            throws InternalServerErrorException, StorageException {
        // The extension is appended here, so callers pass the file name without ".csv", e.g.
        // "report" becomes "report.csv".
        return ResponseUtils.getFileDownloadResponse(createCsvString(csvWritingCallback), MoreMediaTypes.TEXT_CSV_TYPE, csvFileName + "." + CSV_FILE_EXTENSION);
    }

    /**
     * Generates a CSV string from the given callback. The data passed to the callback can be used to write information to
     * the string.
     */
    public static String createCsvString(ConsumerWithTwoExceptions<CsvListWriter, IOException, StorageException> csvWritingCallback)
            throws InternalServerErrorException, StorageException {
        // Closing a StringWriter has no effect, so the string stays readable after the inner
        // writer closes it.
        try (StringWriter writer = new StringWriter()) {
            // the CSV writer must be closed (and thus flushed) before reading the string
            try (CsvListWriter csvWriter = new CsvListWriter(writer, CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {
                csvWritingCallback.accept(csvWriter);
            }
            return writer.toString();
        } catch (IOException e) {
            // Only IOExceptions are wrapped as a server error; StorageExceptions from the callback
            // propagate unchanged to the caller.
            throw new InternalServerErrorException("Error creating CSV string.", e);
        }
    }
}
