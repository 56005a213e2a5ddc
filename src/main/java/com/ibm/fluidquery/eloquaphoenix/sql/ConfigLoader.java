package com.ibm.fluidquery.eloquaphoenix.sql;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.logging.LogManager;

/**
 * The context a statement is evaluated in: its SQL text, the names of the columns of the rows it
 * reads, and the frame holding the current row (valueArgs[0]) and the parameter values
 * (valueArgs[1]).
 */
public class ConfigLoader {

    public static class Frame {
        public Row[] valueArgs;
    }

    public final Frame frame = new Frame();
    final String sqlText;
    final List<String> columns;

    public ConfigLoader(String sqlText, List<String> columns, Object[] parameters) {
        this.sqlText = sqlText;
        this.columns = columns;
        frame.valueArgs = new Row[] { new Row(null), new Row(parameters) };
    }

    /**
     * Configures java.util.logging from the properties file of that name in the folder ("" is the
     * working folder) when the file is there; nothing happens when it is not.
     */
    public static void loadConfiguration(String fileName, String folder) {
        Path file = Paths.get(folder, fileName);
        if (Files.isRegularFile(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                LogManager.getLogManager().readConfiguration(in);
            } catch (IOException e) {
                // an unreadable file leaves the logging configuration as it was
            }
        }
    }

    public String getSqlText() {
        return sqlText;
    }

    /** Makes the given values the current row. */
    public void setRow(Object[] values) {
        frame.valueArgs[0].values = values;
    }
}
