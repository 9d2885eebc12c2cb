/*
 * Server-side handlers for workstation clients and other callers, driven by request parameters.
 * They queue commands on workstations, register machines together with their logged-in users,
 * answer each client poll with flag states and pending commands, relay messages, store screenshots
 * and start imaging. Each method reads the HttpServletRequest and resolves beans through inherited
 * lookups such as getEntriesByIDs and getMachineByID. It then changes Workstation or Person state,
 * stores it with createUpdateH2Object or doCreateUpdate, and returns a DispatchResponse carrying a
 * message code. addCommand fills a workstation's command queue and tells socket clients to pull,
 * and getCMDs hands the queued commands out on the next poll.
 */
package de.cysatro.vce.webservices;

import de.cysatro.vce.VCEEnv;
import de.cysatro.vce.type.VCEType;
import de.cysatro.vce.world.Command;
import de.cysatro.vce.world.ExamStudent;
import de.cysatro.vce.world.Flags;
import de.cysatro.vce.world.MasterBean;
import de.cysatro.vce.world.OnlineObject;
import de.cysatro.vce.world.Person;
import de.cysatro.vce.world.Reservation;
import de.cysatro.vce.world.Student;
import de.cysatro.vce.world.Workstation;
import de.cysatro.vce.world.WorkstationCommand;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Lookups such as getEntriesByIDs, getMachineByID, getEntryByID and getEntryByLogin are not
 * defined here; they come from the EndPointHandler hierarchy.
 */
public class ClientHandler extends EndPointHandler {
    static final Logger logger = LogManager.getLogger(ClientHandler.class.getName());

 
    /**
     * Applies the cmd, state and param parameters to every target named by the request. Targets
     * that do not end up as a Workstation are skipped without error. doimage, prepareExam and
     * startExam get special handling, and any other cmd is queued unchanged. A RequestException on
     * one target ends the loop, so earlier targets keep their queued commands and later ones get
     * none.
     */
    public DispatchResponse addCommand(HttpServletRequest request) throws Exception {
        try {
            MasterBean bean;
            ArrayList<MasterBean> targets = getEntriesByIDs(request);
            for (MasterBean target : targets) {
                bean = target;
                logger.debug("CMD to target: " + target);
                // commands for a person go to the workstation the person is registered at
                if (target instanceof Person && ((Person) target).getRegisteredWorkstation() != null)
                    bean = ((Person) target).getRegisteredWorkstationBean();
                if (bean instanceof Workstation) {
                    String cmd = request.getParameter("cmd");
                    String state = request.getParameter("state");

                    String param = request.getParameter("param");
                    // cmd and state must both be non-empty; otherwise this target is passed over
                    // silently, and the method still answers "Command written".
                    if (cmd != null && state != null && cmd.length() > 0 && state.length() > 0) {
                        // doimage calls the workstation's doImage directly instead of queuing a
                        // command, so no pull notification is sent for it.
                        if (cmd.equalsIgnoreCase("doimage")) {
                            if (param == null || param.length() < 1)
                                throw new RequestException(5038, "Missing imageID");
                            logger.debug("Workstation applying image: " + param);
                            ((Workstation) bean).doImage(param);
                            logger.debug("Workstation imaged with: " + param);
                            continue;
                        }
                        // prepareExam records the exam on the exam owner, then queues setautologon
                        // ahead of the prepareExam command itself.
                        if (cmd.equalsIgnoreCase("prepareExam")) {
                            if (param == null || param.length() < 1)
                                throw new RequestException(5038, "Missing examID");
                            // Commands expire 300 * 1000 ms, that is 5 minutes, after they are
                            // queued.
                            Date validTo =new Date(System.currentTimeMillis() + 300 * 1000L);
                            logger.debug("Workstation prepare exam: " + param);
                            try {
                                MasterBean exam = VCEEnv.fromServletContext(request).getWorldController().getObject(param);
                                // The logged-in person decides the owner. An ExamStudent is its
                                // own owner; any other Person maps to its exam object bean, which
                                // may be null and then leads to error 5041.
                                Person p=(Person)((Workstation) bean).getUserLoggedInBean();
                                MasterBean pOwner=null;
                                if(p instanceof ExamStudent){
                                    pOwner=p;
                                }else{
                                    pOwner=p.getExamObjectBean();
                                    
                                }
                                if (pOwner != null) {
                                    // Only the sixth and eighth Flags arguments are set, false and
                                    // the exam's ID. startExam with state "on" writes true in the
                                    // same slot.
                                    pOwner.writeVCEFlags(new Flags(null,null,null,null,null,new Boolean(false),null,exam.getObjID()),false);
                                    // The exam is cast to Reservation and its password is
                                    // preferred; a null or empty one falls back to the owner's
                                    // password. The autologon parameter is name:password, so owner
                                    // "ex1" with password "pw" gives "ex1:pw".
                                    String examPWD=((Reservation)exam).getPassword();
                                    if(examPWD==null||examPWD.length()<1)examPWD=((Person)pOwner).getPassword();                                                                        
                                    ((Workstation) bean).addCommand2Queue(
                                            new WorkstationCommand("setautologon", "on", validTo, pOwner.getName()+":"+examPWD,
                                                    ((Workstation) bean).getFingerPrint()));
                                    ((Workstation) bean).addCommand2Queue(
                                            new WorkstationCommand(cmd, state, validTo, param,
                                                    ((Workstation) bean).getFingerPrint()));
                                    ((Workstation) bean).setBase64ScreenShot(null); // delete old Screenshot
                                    // The workstation, with its new queue entries and cleared
                                    // screenshot, is stored before the "pull:prepareExam" notice
                                    // goes out to socket clients.
                                    bean.createUpdateH2Object(true,false);
                                    NotifySocketWorkstations.sendToClientsThreaded("pull:" + cmd, bean.getObjID());
                                    // A plain Student is taken offline and unregistered from this
                                    // workstation, so it no longer shows as logged in there.
                                    if(p instanceof Student&&pOwner!=null){
                                        p.setOnline(false);
                                        p.setRegisteredWorkstation(null);
                                        p.createUpdateH2Object(true,false);
                                    }
                                } else throw new RequestException(5041, "Failed to set autologon for: " + param);
                            } catch (RequestException e) {
                                // RequestExceptions pass through unchanged. Any other failure,
                                // such as a failed cast or a null exam reaching exam.getObjID(),
                                // becomes error 5042.
                                throw e;
                            } catch (Exception e) {
                                logger.error("Failed to set autologon for: " + param + ": " + e);
                                throw new RequestException(5042, "Failed to set autologon for: " + param);
                            }
                            continue;
                        }
                        // startExam with state "on" stores the exam ID with true on the logged-in
                        // person. State "off" queues a balloon message naming the exam, then takes
                        // the person offline and unregisters it. After either case, and for any
                        // other state or an unknown exam, the startExam command itself is still
                        // queued.
                        if (cmd.equalsIgnoreCase("startExam")) {
                            if (param == null || param.length() < 1)
                                throw new RequestException(5038, "Missing examID");
                            Date validTo =new Date(System.currentTimeMillis() + 300 * 1000L);                            
                            logger.debug("Workstation start exam: " + param);                                                        
                            try {
                                MasterBean exam = VCEEnv.fromServletContext(request).getWorldController().getObject(param);
                                // Unlike prepareExam, the flags go to the logged-in Person
                                // directly and never to an exam object bean.
                                Person pOwner = (Person) ((Workstation) bean).getUserLoggedInBean();
                                if (exam != null && state.equalsIgnoreCase("on")) {
                                    pOwner.writeVCEFlags(new Flags(null,null,null,null,null,new Boolean(true),null,exam.getObjID()),false);
                                }
                                else if (exam != null && state.equalsIgnoreCase("off")) {
                                    ((Workstation) bean).addCommand2Queue(
                                            new WorkstationCommand("balloon", "on", validTo, "Prüfung '"+exam.getDisplayName()+"' wird beendet!",
                                                    ((Workstation) bean).getFingerPrint()));
                                    pOwner.setOnline(false);
                                    pOwner.setRegisteredWorkstation(null);
                                    bean.createUpdateH2Object(true,false);
                                    pOwner.createUpdateH2Object(true,false);                                    
                                }
                            } catch (Exception e) {
                                // Any exception inside the block, whatever its cause, is reported
                                // as error 5038 naming param.
                                throw new RequestException(5038, "Failed to set screen for: " + param);
                            }
                            ((Workstation) bean).addCommand2Queue(
                                    new WorkstationCommand(cmd, state, validTo, param,
                                            ((Workstation) bean).getFingerPrint()));
                            bean.createUpdateH2Object(true,false);
                            NotifySocketWorkstations.sendToClientsThreaded("pull:" + cmd, bean.getObjID());
                            continue;
                        }
                        // Any other command is queued as given, valid for 5 minutes; param is
                        // passed through unchanged and may be null.
                        Date validTo =new Date(System.currentTimeMillis() + 300 * 1000L);
                        ((Workstation) bean).addCommand2Queue(
                                new WorkstationCommand(cmd, state, validTo, param,
                                        ((Workstation) bean).getFingerPrint()));
                        bean.createUpdateH2Object(true,false);
                        NotifySocketWorkstations.sendToClientsThreaded("pull:" + cmd, bean.getObjID());
                    }
                }
            }
        } catch (RequestException e) {
            // The error is logged and rethrown as a new RequestException with the same code and
            // message. Other exception types leave the method unlogged.
            logger.error(e.getMessage());
            throw new RequestException(e.getErrorCode(), e.getMessage());
        }
        // This is also reached when no target was a Workstation or cmd/state were empty, so this
        // answer does not prove a command was queued.
        return new DispatchResponse("Command written", HttpServletResponse.SC_OK, "INFO",
                (MasterBean) request.getAttribute("requestBean"),
                null, 5033);
    }
    /**
     * Registers a machine or refreshes a known one. Lookup runs by ID first, then by display name.
     * doUpdate ends up true only when the ID lookup failed but the name lookup found a machine.
     * New machines and name matches are fully re-registered from the request parameters, while ID
     * matches only get their IP and user binding refreshed. The response carries the workstation
     * ID and, when a user is known, the user ID and type.
     */
    public DispatchResponse registerClient(HttpServletRequest request) throws NumberFormatException, Exception {
        Workstation entry = getMachineByID(request);
        boolean doUpdate = false;
        Person userEntry;
        if (entry == null) {
            doUpdate = true;
            entry = getMachineByDisplayName(request);
        }
        if (entry == null) {
            doUpdate = false;
        }
        userEntry = null;
        // A failed login lookup is only logged, and the machine is then handled without a user.
        try {
            userEntry = (Person) getEntryByLogin(request);
        } catch (Exception e) {
            logger.error("Error: " + e.getLocalizedMessage());
        }
        // This branch is taken for unknown machines (a new Workstation, doUpdate false) and for
        // machines found only by name (updated in place, doUpdate true).
        if (entry == null || doUpdate) {
            if (entry == null)
                entry = new Workstation();
            String name = null;
            String fingerprint = null;
            String vceClientMac = null;
            String vceClientIP = null;
            String school = null;
            // Each parameter is read in its own try block, so one failing read leaves the others
            // intact and just keeps that value null.
            try {
                name = request.getParameter("name");
                logger.trace("Passed parameter name: " + name);
            } catch (Exception e) {
            }
            try {
                fingerprint = request.getParameter("fingerprint");
                logger.trace("Passed parameter fingerprint: " + fingerprint);
            } catch (Exception e) {
            }
            try {
                vceClientMac = request.getParameter("vceClientMac");
                logger.trace("Passed parameter vceClientMac: " + vceClientMac);
            } catch (Exception e) {
            }
            try {
                vceClientIP = request.getParameter("vceClientIP");
                logger.trace("Passed parameter vceClientIP: " + vceClientIP);
            } catch (Exception e) {
            }
            try {
                school = request.getParameter("school");
                logger.trace("Passed parameter school: " + school);
            } catch (Exception e) {
            }
            // The IP is refreshed only when the client reports one that differs from the stored
            // value. The stored value then comes from the X-FORWARDED-FOR header, or else the
            // remote address, and not from vceClientIP itself.
            if (vceClientIP != null && !vceClientIP.equalsIgnoreCase(entry.getIpAddress())) {
                String ipAddress = request.getHeader("X-FORWARDED-FOR");
                if (ipAddress == null)
                    ipAddress = request.getRemoteAddr();
                entry.setIpAddress(ipAddress);
            }
            // school must be present even when a user supplies the school; an empty string passes
            // this check. The error carries the machine's IP as %param1%.
            if(school==null){
                ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<String, String>();
                objects.put("%param1%", entry.getIpAddress() + "");
                throw new RequestException(6013, "Missing school in registry of machine", objects);
            }
            if (name == null || fingerprint == null)
                throw new RequestException(5105, "Missing name or fingerprint of machine");
            entry.setDisplayName(name);
            entry.setType(VCEType.WORKSTATION);
            entry.setFingerPrint(fingerprint);
            entry.setLastPing(new Date());
            if (vceClientMac != null)
                entry.setMacAddress(vceClientMac);
            // Only machines not found at all are flagged for creation. For a name match,
            // isDoCreate keeps whatever the existing entry already holds.
            if (!doUpdate) {
                entry.setDoCreate(true);
            }
            // A new machine takes its school from the logged-in user in preference to the school
            // parameter. The name lookup is used only without a user, and an unknown school name
            // leaves schoolID unset.
            if (entry.isDoCreate() && userEntry != null) {
                entry.setSchoolID(userEntry.getSchoolID());
                entry.doCreateUpdate();
            } else if (entry.isDoCreate() && school != null && school.length() > 0) {
                MasterBean schoolBean = VCEEnv.fromServletContext(request).getWorldController().getObjectFromName(school);
                if (schoolBean != null)
                    entry.setSchoolID(schoolBean.getObjID());
            }
            // The binding goes both ways: the user records the workstation and is marked online,
            // and the workstation records the user. Without a user, the workstation's logged-in
            // user is cleared.
            if (userEntry != null) {
                userEntry.setRegisteredWorkstation(entry.getObjID());
                userEntry.setLastPing(new Date());
                userEntry.setOnline(true);
                userEntry.doCreateUpdate();
                entry.setUserLoggedIn(userEntry.getObjID());
            } else {
                entry.setUserLoggedIn(null);
            }
            entry.doCreateUpdate();
            DispatchResponse dr = new DispatchResponse("Successfully registered", HttpServletResponse.SC_OK, "INFO",
                    (MasterBean) request.getAttribute("requestBean"),  null, 5103);
            dr.setWsID(entry.getObjID());
            if (userEntry != null) {
              dr.setUserID(userEntry.getObjID());
              dr.setUserType(userEntry.getType());
            }
            return dr;
        } else {
            // For a machine found by ID there is no re-creation: only the IP is refreshed from
            // X-FORWARDED-FOR or the remote address, then the user binding is updated. Both
            // outcomes use code 5102 and differ in message and in whether a user ID is returned.
            entry.setDoCreate(false);
            String ipAddress = request.getHeader("X-FORWARDED-FOR");
            if (ipAddress == null)
                ipAddress = request.getRemoteAddr();
            entry.setIpAddress(ipAddress);
            if (userEntry != null) {
                BasicAttributes attrs = new BasicAttributes();
                attrs.put(new BasicAttribute("vceClientDN", entry.getDN()));
                userEntry.setRegisteredWorkstation(entry.getObjID());
                userEntry.setLastPing(new Date());
                userEntry.setOnline(true);
                userEntry.doCreateUpdate();
                entry.setUserLoggedIn(userEntry.getObjID());
                entry.doCreateUpdate();
                DispatchResponse dr = new DispatchResponse("registered to:" + userEntry.getName(), HttpServletResponse.SC_OK, "INFO",
                        (MasterBean) request.getAttribute("requestBean"), null, 5102);
                dr.setWsID(entry.getObjID());                   
                dr.setUserID(userEntry.getObjID());                    
                dr.setUserType(userEntry.getType());                   
                return dr;
            }
            // Without a user, the logged-in user is cleared, and the response's user type is the
            // workstation's own type.
            entry.setUserLoggedIn(null);
            entry.doCreateUpdate();
            DispatchResponse dr = new DispatchResponse("Already registered", HttpServletResponse.SC_OK, "INFO",
                    (MasterBean) request.getAttribute("requestBean"),  null, 5102);
            dr.setWsID(entry.getObjID());                   
            dr.setUserType(entry.getType());                    
            return dr;
        }
    }
    
    
    /**
     * Poll entry for a workstation. It stores any reported client values, marks the workstation
     * and its logged-in user online with a fresh ping time, and, when docommands is true, returns
     * six flag commands plus the queued commands. An unknown machine gets an ERROR response with
     * code 5101, still under HTTP 200.
     */
    public DispatchResponse getCMDs(HttpServletRequest request) throws NumberFormatException, Exception {
        Workstation entry = getMachineByID(request);
        ArrayList<Command> commands = new ArrayList<Command>();
        Command cmd = null;
        boolean doCommands = false;
        if (entry != null) {         
            // Each reported value is stored only when present and non-empty, and is also recorded
            // as a replace attribute.
            String vceClientString = request.getParameter("vceClient");
            if (vceClientString != null && vceClientString.length() > 0) {
                logger.trace("vce3: vceClient alive for: " + entry.getDisplayName() + " value: "+vceClientString);            
                entry.addToReplaceAttributes(new BasicAttribute("vceClient", vceClientString));
            }
            String vceClientStatus = request.getParameter("vceClientStatus");
            if (vceClientStatus != null && vceClientStatus.length() > 0) {
                logger.trace("vceClientStatus for: " + entry.getDisplayName() + " value: " + vceClientStatus);
                entry.setClientStatus(vceClientStatus);
                entry.addToReplaceAttributes(new BasicAttribute("vceClientStatus", vceClientStatus));
            }
            String statusMessage = request.getParameter("statusMessage");
            if (statusMessage != null && statusMessage.length() > 0) {
                logger.trace("statusMessage for: " + entry.getDisplayName() + " value: " + statusMessage);
                entry.addClientStatusMessage(statusMessage);
                entry.addToReplaceAttributes(new BasicAttribute("vceClientStatus", vceClientStatus));
            }
            String vceClientIsCompliant = request.getParameter("vceClientIsCompliant");
            if (vceClientIsCompliant != null && vceClientIsCompliant.length() > 0) {
                logger.trace("vceClientIsCompliant for: " + entry.getDisplayName() + " value: " + vceClientIsCompliant);
                // Boolean.parseBoolean yields true only for "true" in any letter case; any other
                // non-empty text stores false.
                entry.setCompliant(Boolean.parseBoolean(vceClientIsCompliant));
                entry.addToReplaceAttributes(new BasicAttribute("vceClientIsCompliant", vceClientIsCompliant));
            }
            String doCommandsString = request.getParameter("docommands");
            if (doCommandsString != null && doCommandsString.length() > 0) {
                // Commands are returned only when docommands parses as true; otherwise the queue
                // is not read and the returned list is empty.
                doCommands = Boolean.parseBoolean(doCommandsString);
            }
            entry.setOnline(true);
            entry.setLastPing(new Date());
            MasterBean userLoggedInBean = entry.getUserLoggedInBean();
            if (userLoggedInBean != null) {
                // The logged-in user bean is cast to OnlineObject. It is stored with
                // createUpdateH2Object(false,false), unlike the workstation's (true,false).
                OnlineObject userLoggedIn = (OnlineObject) userLoggedInBean;   
                userLoggedIn.setOnline(true);
                userLoggedIn.setLastPing(new Date());
                userLoggedIn.createUpdateH2Object(false,false);
            } else
                logger.debug("Missing user on workstation: " + entry.getIpAddress() + " " + entry);
            if (doCommands) {
                int i = 0;
                // Flag commands are valid for 30 seconds, against 5 minutes for commands queued by
                // addCommand.
                Date validTo =new Date(System.currentTimeMillis() + 30 * 1000L);                
                Flags flags=null;
                // Flags come from the logged-in user when there is one, otherwise from the
                // workstation itself.
                if (userLoggedInBean != null) {
                    flags= userLoggedInBean.getEffectiveFlags(true);
                }else{
                    flags= entry.getEffectiveFlags(true);
                }
                // Each flag command is inserted at index 0, so the list ends in reverse order of
                // these lines: SCREEN, USB, INTERNET, CD, LOGIN, PRINT.
                commands.add(i,new WorkstationCommand(Flags.FLAG_PREFIX_PRINT, flags.isPrint()?Flags.FLAG_ON:Flags.FLAG_OFF, validTo,"FLAG", entry.getFingerPrint()));
                commands.add(i,new WorkstationCommand(Flags.FLAG_PREFIX_LOGIN, flags.isLogin()?Flags.FLAG_ON:Flags.FLAG_OFF, validTo,"FLAG", entry.getFingerPrint()));
                commands.add(i,new WorkstationCommand(Flags.FLAG_PREFIX_CD, flags.isCd()?Flags.FLAG_ON:Flags.FLAG_OFF, validTo,"FLAG", entry.getFingerPrint()));
                commands.add(i,new WorkstationCommand(Flags.FLAG_PREFIX_INTERNET, flags.isInternet()?Flags.FLAG_ON:Flags.FLAG_OFF, validTo,"FLAG", entry.getFingerPrint()));
                commands.add(i,new WorkstationCommand(Flags.FLAG_PREFIX_USB, flags.isUsb()?Flags.FLAG_ON:Flags.FLAG_OFF, validTo,"FLAG", entry.getFingerPrint()));
                commands.add(i,new WorkstationCommand(Flags.FLAG_PREFIX_SCREEN, flags.isScreen()?Flags.FLAG_ON:Flags.FLAG_OFF, validTo,"FLAG", entry.getFingerPrint()));
                // Queued commands are inserted at index 0, 1, 2 and so on, so they precede the
                // flags in the order getCommandQueueTop yields them. For example, queued A and B
                // give [A, B, SCREEN, USB, INTERNET, CD, LOGIN, PRINT].
                while ((cmd = entry.getCommandQueueTop()) != null) {
                    commands.add(i, cmd);
                    i++;
                }
            }
            // always set flag doUpdate := true after setting attributes
            entry.createUpdateH2Object(true,false);
            return new DispatchResponse("", HttpServletResponse.SC_OK, "DATA", commands);
        }else{
            return new DispatchResponse("No machine found with this fingerprint", HttpServletResponse.SC_OK, "ERROR",
                (MasterBean) request.getAttribute("requestBean"), null, 5101);
        }
    }

    /**
     * Sends the message parameter to all requested entries through the plugin manager's client
     * communication, on behalf of the request bean. Every entry is checked first, so a single
     * non-OnlineObject rejects the whole request with 5025 before anything is sent. A missing or
     * empty message gives 5024.
     */
    public DispatchResponse sendMessage(HttpServletRequest request) throws NumberFormatException, Exception {
        ArrayList<MasterBean> entries = getEntriesByIDs(request);
        for(MasterBean entry:entries){
            if (!(entry instanceof OnlineObject)) {
                    ConcurrentHashMap<String, String> objects = new ConcurrentHashMap<String, String>();
                    objects.put("%param1%", entry.getType() + "");
                    throw new RequestException(5025,
                            "Message could not be send to this type of object: %param1%", objects);
            }
        }

        
        String message = null;
        try {
            message = request.getParameter("message");
            logger.trace("Passed parameter message: " + message);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        if (message == null || message.length() < 1)
            throw new RequestException(5024, "Message must be set");
        
        VCEEnv.fromServletContext(request).getPluginManager().getClientCommunication().sendMessage(
                        (MasterBean) request.getAttribute("requestBean"), entries, message);
        return new DispatchResponse("Message successfully sent", HttpServletResponse.SC_OK, "INFO",
                (MasterBean) request.getAttribute("requestBean"), null, 5026);
    }

    

    /**
     * Stores a Base64 screenshot on the workstation named by the request. An unknown machine or a
     * missing screenshot is ignored, and the call still reports success with code 5106.
     */
    public DispatchResponse uploadScreen(HttpServletRequest request) throws RequestException {
        Workstation entry = getMachineByID(request);
        String screenshot = null;
        try {
            screenshot = request.getParameter("screenshot");
            if (screenshot != null)
                logger.trace("Passed parameter screenshot..." + screenshot.length() + "byte");
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        if (entry != null && screenshot != null) {
            entry.setBase64ScreenShot(screenshot);
            // This is the only createUpdateH2Object call in these handlers whose second argument
            // is true.
            entry.createUpdateH2Object(true,true);
            
        }
        return new DispatchResponse("Upload successfull", HttpServletResponse.SC_OK, "INFO",
                (MasterBean) request.getAttribute("requestBean"), null, 5106);
    }
    /**
     * Starts imaging on the entry with the request's ID, cast to Workstation. The image ID comes
     * from param, or from imageID only when param is absent, and is passed on to doImage even if
     * both are absent.
     */
    public DispatchResponse doImage(HttpServletRequest request) throws Exception {
        Workstation entry = (Workstation) getEntryByID(request);
        String imageID = null;
        try {
            imageID = request.getParameter("param");
            if (imageID != null)
                logger.trace("Passed parameter imageID: " + imageID);
            else
                imageID = request.getParameter("imageID");
            if (imageID != null)
                logger.trace("Passed parameter imageID: " + imageID);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        entry.doImage(imageID);
        return new DispatchResponse("Image successfull", HttpServletResponse.SC_OK, "INFO",
                (MasterBean) request.getAttribute("requestBean"), null, 5037);
    }
}
