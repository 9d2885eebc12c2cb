/*
 * Decides whether a new reservation collides in time with reservations already held on the same or
 * related objects. violatesExistingReservation gathers the bean and its related objects, then
 * walks the reservations of the bean's school that list one of them as a child. Each such pair
 * goes to isReservationAffectedByReservation, which picks one of three overlap tests by whether
 * each side has a cron string: two plain spans, a recurring span against a plain one, or two
 * recurring spans. Recurring runs come from Quartz CronExpression and start from firstRunAfter, so
 * runs before the current time are not considered.
 */
package de.cysatro.vce;

import de.cysatro.vce.webservices.RequestException;
import de.cysatro.vce.world.ExamStudent;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.Reservation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.CronExpression;

/**
 * Class used for checking of already reserved objects in a reservation context<br>
 */
public class ReservationManager {

    static final Logger logger = LogManager.getLogger(ReservationManager.class.getName());

    /**
     * World data source for looking up related objects and the school's reservations; set once in
     * the constructor.
     */
    VCEEnv vceEnv;

    public ReservationManager(VCEEnv vceEnv) {
        this.vceEnv = vceEnv;
        logger.debug("ReservationManager initialized");
    }

    /**
     * Check if reservation violates other reservation on the same bean<br>
     * If the reservation violates the bounds of other reservations a RequestException is thrown<br>
     *
     * @param bean     the bean to be reserved
     * @param checkRes the new reservation
     * @return false if no existing reservation is violated
     * @throws RequestException if the reservation overlaps an existing reservation
     */
    public boolean violatesExistingReservation(MasterBean bean, Reservation checkRes) throws RequestException {

        logger.trace("ReservationManager: checking for bean: " + bean);
        logger.trace("ReservationManager: checking for new reservation: " + checkRes);

        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");

        // Candidates to test are the bean itself, the manager bean of an ExamStudent, and each
        // child and parent ID that objectExists confirms; IDs that do not resolve are skipped.
        ArrayList<MasterBean> checkList = new ArrayList<MasterBean>();
        checkList.add(bean);

        // TODO not needed?
        if (bean instanceof ExamStudent) {
            checkList.add(((ExamStudent) bean).getManagerBean());
        }

        // TODO not needed?
        if (bean.getChildren() != null) {
            for (String childID : bean.getChildren()) {
                if (vceEnv.getWorldController().objectExists(childID)) {
                    checkList.add(vceEnv.getWorldController().getObject(childID));
                }
            }
        }

        if (bean.getParents() != null) {
            for (String parentID : bean.getParents()) {
                if (vceEnv.getWorldController().objectExists(parentID)) {
                    checkList.add(vceEnv.getWorldController().getObject(parentID));
                }
            }
        }

        // Every candidate is compared with every reservation of the bean's school, and the first
        // collision ends the whole check by throwing.
        for (MasterBean checkBean : checkList) {
            for (Reservation res : this.vceEnv.getWorldController().getReservations(bean.getSchoolID())) {

                logger.trace("Checking active res: {}", res);

                // Null candidates and reservations without children are passed over; a reservation
                // counts only if its child IDs include the candidate's ID.
                if (checkBean != null && res.getChildren() != null && res.getChildren().contains(checkBean.getObjID())) {

                    // skip if checked reservation is same as created reservation
                    if (checkRes.getObjID() != null && checkRes.getObjID().equals(res.getObjID())) {
                        continue;
                    }

                    logger.debug("Object affected by this reservation, checking dates... ({})", res);

                    if (isReservationAffectedByReservation(res, checkRes)) {
                        logger.debug("Violating reservation bounds of: {}", res);

                        ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<String, String>();
                        // The %param1% and %param2% placeholders in the message are filled from
                        // this map with the candidate and the existing reservation's next start
                        // date.
                        objects.put("%param1%", checkBean.toString());
                        objects.put("%param2%", format.format(res.getNextStartDate()));

                        throw new RequestException(5022, "Reservation start or endtime overlaps with exististing reservation. Reservation could not be created, cause object: "
                                + "%param1% is already reserved at this time: %param2%", objects);
                    } else {
                        logger.trace("Ok, start and end is before or after.");
                    }

                } else {
                    logger.trace("Object not affected by this reservation, skipping.");
                }
            }
        }

        logger.debug("Reservation does not violate any other res bounds.");
        // Never returns true, because a collision is reported only through the RequestException
        // above.
        return false;
    }

    public boolean isReservationAffectedByReservation(Reservation sourceReservation, Reservation targetReservation) {
        if (sourceReservation == null || targetReservation == null) {
            logger.error("Source reservation or target reservation is null.");
            throw new IllegalArgumentException("Invalid reservation passed.");
        }

        // A null and an empty cron string both count as a one-off reservation.
        boolean sourceHasCron = sourceReservation.getCronString() != null && !sourceReservation.getCronString().isEmpty();
        boolean targetHasCron = targetReservation.getCronString() != null && !targetReservation.getCronString().isEmpty();

        if (!sourceHasCron && !targetHasCron) {
            logger.debug("Checking date affected by date. No cron's.");
            return isDateAffectedByDate(sourceReservation.getStartDate(), sourceReservation.getDuration(),
                    targetReservation.getStartDate(), targetReservation.getDuration());
        } else if (sourceHasCron && !targetHasCron) {
            logger.debug("Checking cron affected by date. Source has cron.");
            // Whichever side carries the cron is passed first, so one test serves both mixed
            // cases.
            return isCronAffectedByDate(sourceReservation.getCronString(), sourceReservation.getDuration(),
                    sourceReservation.getStartDate(), sourceReservation.getEndDate(),
                    targetReservation.getStartDate(), targetReservation.getDuration());
        } else if (!sourceHasCron && targetHasCron) {
            logger.debug("Checking date affected by cron. Target has cron.");
            return isCronAffectedByDate(targetReservation.getCronString(), targetReservation.getDuration(),
                    targetReservation.getStartDate(), targetReservation.getEndDate(),
                    sourceReservation.getStartDate(), sourceReservation.getDuration());
        } else {
            return isCronAffectedByCron(sourceReservation.getCronString(), sourceReservation.getDuration(),
                    sourceReservation.getStartDate(), sourceReservation.getEndDate(),
                    targetReservation.getCronString(), targetReservation.getDuration(),
                    targetReservation.getStartDate(), targetReservation.getEndDate());
        }
    }

    /**
     * Null or empty crons throw, while non-positive durations and unparsable expressions return
     * false, which reads as no overlap.
     */
    private boolean isCronAffectedByCron(String sourceCron, long sourceDuration, Date sourceStart, Date sourceEnd,
                                         String targetCron, long targetDuration, Date targetStart, Date targetEnd) {
        if (sourceCron == null || sourceCron.isEmpty() || targetCron == null || targetCron.isEmpty()) {
            logger.error("Source cron or target cron is null or empty.");
            throw new IllegalArgumentException("Invalid cron expression passed.");
        }

        if (sourceDuration <= 0 || targetDuration <= 0) {
            logger.error("Invalid source duration or target duration: {} and {}", sourceDuration, targetDuration);
            return false;
        }

        CronExpression sourceExpression;
        CronExpression targetExpression;
        try {
            sourceExpression = new CronExpression(sourceCron);
            targetExpression = new CronExpression(targetCron);
        } catch (ParseException e) {
            logger.error("Invalid target or source cron expression: target: {}, source: {}", targetCron, sourceCron);
            return false;
        }

        // Runs of both are compared in turn, from now or their start on, while both still run
        // (a run lies between start and end date); the one that ends first moves on to its next run.
        // Without an end date on either side only the next runs are compared.
        Date nextSourceCronExecution = sourceExpression.getNextValidTimeAfter(firstRunAfter(sourceStart));
        Date nextTargetCronExecution = targetExpression.getNextValidTimeAfter(firstRunAfter(targetStart));

        // Each side stops once its next run lies after its end date, a null end date never stops
        // it, and a null run, meaning no further run, ends the loop.
        while (nextSourceCronExecution != null && nextTargetCronExecution != null
                && (sourceEnd == null || !nextSourceCronExecution.after(sourceEnd))
                && (targetEnd == null || !nextTargetCronExecution.after(targetEnd))) {
            Date sourceEndTime = new Date(nextSourceCronExecution.getTime() + sourceDuration);
            Date targetEndTime = new Date(nextTargetCronExecution.getTime() + targetDuration);

            // Spans are half-open, so runs that only touch do not collide. Example: a source run
            // at 10:00 lasting 3600000 ms ends at 11:00 and a target starts at 11:00; 10:00 is
            // before the target's end, but 11:00 is not after 11:00, so there is no overlap.
            if (nextSourceCronExecution.before(targetEndTime) && sourceEndTime.after(nextTargetCronExecution)) {
                logger.debug("Cron jobs overlap: source start: {}, source end: {}, target start: {}, target end: {}",
                        nextSourceCronExecution, sourceEndTime, nextTargetCronExecution, targetEndTime);
                return true;
            }

            if (sourceEnd == null && targetEnd == null) {
                break;
            }
            // Advancing the side whose run ends first is enough: without overlap that run ends no
            // later than the other run starts, so later runs of the other side start later still.
            // On equal end times the source moves.
            if (sourceEndTime.after(targetEndTime)) {
                nextTargetCronExecution = targetExpression.getNextValidTimeAfter(nextTargetCronExecution);
            } else {
                nextSourceCronExecution = sourceExpression.getNextValidTimeAfter(nextSourceCronExecution);
            }
        }

        return false;
    }

    /**
     * Compares two half-open spans of start plus duration in milliseconds; null dates throw, and
     * non-positive durations return false.
     */
    private boolean isDateAffectedByDate(Date providedDate, long providedDuration, Date checkDate, long checkDuration) {
        if (providedDate == null || checkDate == null) {
            logger.error("Provided date or check date is null.");
            throw new IllegalArgumentException("Invalid date passed.");
        }

        if (providedDuration <= 0 || checkDuration <= 0) {
            logger.error("Invalid provided duration or check duration: {} and {}", providedDuration, checkDuration);
            return false;
        }

        Date providedEndDate = new Date(providedDate.getTime() + providedDuration);
        Date checkEndDate = new Date(checkDate.getTime() + checkDuration);

        // Example: 09:00 for two hours ends at 11:00 and 10:30 for one hour ends at 11:30; 09:00
        // is before 11:30 and 10:30 is before 11:00, so they overlap.
        return providedDate.before(checkEndDate) && checkDate.before(providedEndDate);
    }

    private boolean isCronAffectedByDate(String cron, long cronDuration, Date cronStart, Date cronEnd, Date startDate, long reservationDuration) {
        if (cron == null || cron.isEmpty()) {
            logger.error("Cron expression is null or empty.");
            throw new IllegalArgumentException("Invalid cron expression passed.");
        }

        if (cronDuration <= 0 || reservationDuration <= 0) {
            logger.error("Invalid cron duration or reservation duration: {} and {}", cronDuration, reservationDuration);
            return false;
        }

        // This check follows the duration test, so a null start with a non-positive duration
        // returns false instead of throwing.
        if (startDate == null) {
            throw new IllegalArgumentException("Start date date is null.");
        }

        CronExpression expression;
        try {
            expression = new CronExpression(cron);
        } catch (ParseException e) {
            logger.error("Invalid cron expression: {}", cron);
            return false;
        }

        Date nextCronExecution = expression.getNextValidTimeAfter(firstRunAfter(cronStart));
        Date reservationEndDate = new Date(startDate.getTime() + reservationDuration);

        // Runs that start at or after the reservation's end cannot overlap, so the walk stops
        // there, just as it does past cronEnd or when no run is left.
        while (nextCronExecution != null && nextCronExecution.before(reservationEndDate)
                && (cronEnd == null || !nextCronExecution.after(cronEnd))) {
            Date jobEndTime = new Date(nextCronExecution.getTime() + cronDuration);

            // A run that starts before the reservation ends overlaps once it ends after the
            // reservation starts. Example: a daily run at 08:00 lasting one hour against a
            // reservation at 08:30 for 30 minutes: 08:00 is before 09:00 and 09:00 is after 08:30,
            // so the result is true.
            if (jobEndTime.after(startDate)) {
                logger.debug("Cron expression overlaps with reservation start date: {} and end date: {}", nextCronExecution, jobEndTime);
                return true;
            }

            nextCronExecution = expression.getNextValidTimeAfter(nextCronExecution);
        }

        return false;
    }

    /**
     * The time after which the next run of a recurring reservation comes: now, or just before its
     * start date when that is later.
     */
    private Date firstRunAfter(Date start) {
        Date now = new Date();
        // getNextValidTimeAfter returns only times strictly after its argument, so stepping back
        // one millisecond lets a run that falls exactly on the start date count; a null start, or
        // one not in the future, uses the current time.
        return start != null && start.after(now) ? new Date(start.getTime() - 1) : now;
    }
}
