package com.solnotia.webhookserver.endpoints;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This acts less like an ersatz "endpoint" and more like a slightly less ersatz output sink.
 */
public class CsvFileEndpoint {

    String directory;
    String filenameBase;
    /**
     * The order here must match the column order passed to printRecord below.
     */
    String[] headers = new String[] {"active", "agentId", "agentName", "dateStart", "dateEnd", "metricsAtStart", "metricsAtEnd", "permalink"
            , "alertId", "ruleExpression", "ruleId", "ruleName", "testId", "testName", "type", "violationCount"};
    private Logger logger;
    private int maxNumberOfFilesOnDisk;

    public CsvFileEndpoint(String directory, int maxNumberOfFilesOnDisk)
    {
        this.directory = directory;
        this.filenameBase = "ais_alerts";
        this.maxNumberOfFilesOnDisk = maxNumberOfFilesOnDisk;
        logger = LoggerFactory.getLogger(getClass());
    }

    /*
     * Writes one CSV row per agent of each alert, then removes the oldest files beyond the limit.
     */
    public void writeAlertDataToFile(JSONArray alertDataArray)
    {
        // The file name is ais_alerts_<epoch seconds>.csv, for example ais_alerts_1700000000.csv.
        // A second call within the same second reuses that name, and FileWriter overwrites the
        // file.
        long seconds = System.currentTimeMillis() / 1000;
        File dir = null;
        FileWriter out = null;

        try{
            dir = new File(directory);
            // mkdir creates only the last directory level, so the parent must already exist.
            if(!dir.exists() && !dir.mkdir()){
                throw new Exception("Could not create directory for CSV data.");
            }

            logger.info("Writing alert data to CSV file: " + directory + "/" + filenameBase + "_" + seconds + ".csv");
            out = new FileWriter(directory + "/" + filenameBase + "_" + seconds + ".csv");
            CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT.withHeader(headers));
            for(int i = 0; i < alertDataArray.length(); i++){
                JSONObject alertObj = alertDataArray.getJSONObject(i);
                //  Alerts without an "agents" block are skipped
                if(alertObj.has("agents")){
                    //  Log one-line item for each agent alert
                    for(int j = 0; j < alertObj.getJSONArray("agents").length(); j++){
                        JSONObject agentObj = alertObj.getJSONArray("agents").getJSONObject(j);
                        // "active" is required: getInt throws when it is missing, and the catch
                        // below ends the whole batch, closing the file with the rows so far. Every other column falls back to -1 or
                        // "n/a", except dateEnd, which falls back to an empty string.
                        printer.printRecord(new Object[]{ agentObj.getInt("active")
                                , agentObj.optInt("agentId", -1)
                                , agentObj.optString("agentName", "n/a")
                                , agentObj.optString("dateStart", "n/a")
                                , agentObj.optString("dateEnd", "")
                                , agentObj.optString("metricsAtStart", "n/a")
                                , agentObj.optString("metricsAtEnd", "n/a")
                                , agentObj.optString("permalink", "n/a")
                                , alertObj.optString("alertId", "n/a")
                                , alertObj.optString("ruleExpression", "n/a")
                                , alertObj.optInt("ruleId", -1)
                                , alertObj.optString("ruleName", "n/a")
                                , alertObj.optInt("testId", -1)
                                , alertObj.optString("testName", "n/a")
                                , alertObj.optString("type", "n/a")
                                , alertObj.optInt("violationCount", -1)});
                    }
                }
            }

            out.flush();
            out.close();
        }catch(Exception e){
            logger.warn("Error encountered when trying to write CSV data:", e);
        }finally{
            IOUtils.closeQuietly(out);
        }

        //  Delete old CSV files
        if(dir != null){
            // files is null when the directory could not be created.
            File[] files = dir.listFiles();
            // This keeps the newest maxNumberOfFilesOnDisk entries and counts every file in the
            // directory, not only CSVs. For example, 12 files with a limit of 10 delete the 2
            // oldest. At exactly the limit, filesToGo is 0 and nothing is deleted.
            if(files != null && files.length >= maxNumberOfFilesOnDisk){
                logger.info("Cleaning up CSV files...");
                int filesToGo = files.length - maxNumberOfFilesOnDisk;
                // The ascending lastModified sort puts the oldest files first.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                try{
                    // A failed delete still counts toward filesToGo, so no further file is tried
                    // in its place.
                    for(int i = 0; filesToGo != 0; i++, filesToGo--){
                        if(files[i].delete()){
                            logger.info("Deleted CSV file " + files[i].getName() + ".");
                        }
                    }
                }catch(Exception e){
                    logger.warn("Exception raised while attempting to delete file:", e);
                }
            }
        }
    }

}
