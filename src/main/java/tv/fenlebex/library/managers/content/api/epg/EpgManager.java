/*
 * Declares the EPG service contract: the available dates, programs by channel and day or by id,
 * moves from one program to the one before or after it, and reminders for programs. Every method
 * except getEpgDates declares both NoUserLoggedInException and RestApiException, so callers must
 * handle a missing login and REST failures on almost every call. Many lookups also declare
 * ProgramDateLimitReachedException and ProgramNotFoundException. Reminders are created from a
 * program id but removed by passing a whole Program, so a caller that only holds an id must
 * resolve the Program first, for example through getProgram.
 */
package tv.fenlebex.library.managers.content.api.epg;

import java.util.Date;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.managers.content.api.epg.model.Program;
import tv.fenlebex.library.managers.content.api.epg.model.Reminder;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;

public interface EpgManager {

    /**
     * The only method that declares no checked exceptions.
     */
    public List<Date> getEpgDates();

    public List<Program> getPrograms(String channelId, Date date) throws RestApiException, NoUserLoggedInException,
            ProgramDateLimitReachedException, ProgramNotFoundException;

    public List<Program> getRecommendedPrograms() throws NoUserLoggedInException, RestApiException;

    public Map<String, List<Program>> getProgramsByChannel(Date date) throws RestApiException, NoUserLoggedInException,
            ProgramDateLimitReachedException, ProgramNotFoundException;

    public List<Reminder> getReminders() throws NoUserLoggedInException, RestApiException;

    /**
     * Takes a program id and returns the created Reminder, while removeReminder takes a Program
     * and returns nothing.
     */
    public Reminder addReminder(String program, long offset) throws ProgramNotFoundException, ReminderAlreadySetException, NoUserLoggedInException, RestApiException;

    public void removeReminder(Program program) throws ReminderNotFoundException, NoUserLoggedInException, RestApiException;

    public Program getProgram(String programId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException;

    public Program getLiveProgram(String channelId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException;

    /**
     * Returns a day-based map like getProgramsByChannel, but unlike it declares no
     * ProgramNotFoundException.
     */
    public Map<String, List<Program>> getChannelPrograms(Date day) throws NoUserLoggedInException, RestApiException, ProgramDateLimitReachedException;

    public Program getCurrentProgram(String channelId) throws ProgramDateLimitReachedException, RestApiException, NoUserLoggedInException, ProgramNotFoundException;

    public Program getPreviousProgram(String channelId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ProgramDateLimitReachedException;

    public Program getStartingProgram(String channelId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ProgramDateLimitReachedException;

    /**
     * Starts from a program id, whereas getCurrentProgram, getPreviousProgram and
     * getStartingProgram start from a channel id.
     */
    public Program getNextProgram(String programId) throws RestApiException, NoUserLoggedInException, ProgramNotFoundException, ProgramDateLimitReachedException;

    public List<Program> getSeriesPrograms(String programId) throws ProgramNotFoundException, ProgramDateLimitReachedException, NoUserLoggedInException, RestApiException;

    /**
     * Looks up by program id but declares neither ProgramNotFoundException nor
     * ReminderNotFoundException.
     */
    public Reminder getReminder(String programId) throws RestApiException, NoUserLoggedInException;

}
