package com.ralnoro.rtdm.batch;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.jaxb.BatchRecordingType;
import com.ralnoro.analytics.ph.common.jaxb.BatchThreadingType;
import com.ralnoro.analytics.ph.common.jaxb.BatchTimeZoneOverride;

/**
 * Runs an event's flow once for each row of an input table.
 */
public interface BatchExecutor {

    /**
     * @return true where the statistics of a run include the flow nodes' hit counts
     */
    boolean isUseNodeCounts();

    /**
     * @param useNodeCounts true to count the flow nodes' hits in a run's statistics
     */
    void setUseNodeCounts(boolean useNodeCounts);

    /**
     * Runs the job: reads the rows of inLibrary.inTable, runs the event's flow for each, writes the
     * replies to outLibrary.outTable and the statistics to statsLibrary.statsTable where those are
     * given, and posts the job's completion to monitorURL where it is given. Failures are reported
     * through getBatchStatus.
     *
     * @param jobId a unique, non-zero job id
     * @param monitorURL where the completion is posted, or null
     * @param eventName the event whose flow runs
     * @param inLibrary the library resource of the input table
     * @param inTable the input table: correlation_id and a column per event variable
     * @param outLibrary the library resource of the results table, or null
     * @param outTable the results table, or null
     * @param statsLibrary the library resource of the statistics table, or null
     * @param statsTable the statistics table, or null
     * @param recordingOptions OVERWRITE to empty the results and statistics tables first
     * @param threadingOptions how the rows are run
     * @param timeZoneOptions where the events' client time zone comes from
     * @param timeZoneColumnOrId the time zone id (GLOBAL) or the input column holding it (COLUMN)
     */
    void batchRun(long jobId, String monitorURL, String eventName, String inLibrary, String inTable,
            String outLibrary, String outTable, String statsLibrary, String statsTable,
            BatchRecordingType recordingOptions, BatchThreadingType threadingOptions,
            BatchTimeZoneOverride timeZoneOptions, String timeZoneColumnOrId) throws RTDMException;

    /**
     * @param jobId a job id
     * @return the state of that job, or NOT_LOADED where it is not the latest
     */
    BatchStatus getBatchStatus(long jobId);
}
