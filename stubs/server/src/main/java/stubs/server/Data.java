package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's data set, read with Gson from data.json (field names below are the JSON keys).
 * Everything stays in memory while the server runs; changes are never written back.
 *
 * Ids: one id space per entity kind. A member's rowId is its ItemRowId = MemberRowId = manager
 * id. A site is a root location (parentId null). Dates are strings in any form {@link Dates#parse}
 * reads, including the relative forms "today-1 17:00" (server day, UTC) and "now-3h", so the
 * sample attendance always falls on the current days.
 */
public class Data {
    public Settings settings = new Settings();
    public List<User> users = new ArrayList<>();
    public List<Location> locations = new ArrayList<>();
    /** Project / work package / task statuses (project/GetStatus). */
    public List<Status> statuses = new ArrayList<>();
    /** Option lists of DefaultOptionSetup/GetSelectedItemValues by paramTypeId. */
    public List<Option> memberStatuses = new ArrayList<>();   // 8
    public List<Option> uoms = new ArrayList<>();             // 9
    public List<Option> titles = new ArrayList<>();           // 11
    public List<Option> trades = new ArrayList<>();           // 12
    public List<Option> gears = new ArrayList<>();            // 26
    public List<Grade> grades = new ArrayList<>();
    /** Member categories (a tree). */
    public List<MemberType> memberTypes = new ArrayList<>();
    public List<CostCode> costCodes = new ArrayList<>();
    public List<Subcontractor> subcontractors = new ArrayList<>();
    public List<PayScale> payScales = new ArrayList<>();
    public List<Shift> shifts = new ArrayList<>();
    public List<Meal> meals = new ArrayList<>();
    /** Access card request reasons (pageLoad reasons). */
    public List<Named> reasons = new ArrayList<>();
    public List<Named> noteSubjects = new ArrayList<>();
    /** Member attribute definitions with their value lists. */
    public List<AttributeDef> attributes = new ArrayList<>();
    public List<Member> members = new ArrayList<>();
    public List<Project> projects = new ArrayList<>();
    /** Work packages. */
    public List<Production> productions = new ArrayList<>();
    public List<Task> tasks = new ArrayList<>();
    /** Work package templates with their template (default) tasks. */
    public List<CsiTemplate> csiTemplates = new ArrayList<>();
    /** Member to task allocations, current ones have no unassigned time. */
    public List<Allocation> allocations = new ArrayList<>();
    /** Managers assigned to a project, work package or task. */
    public List<ManagerAssignment> managerAssignments = new ArrayList<>();
    public List<Attachment> attachments = new ArrayList<>();
    /** Attendance: clock in/out, breaks and location reads per member. */
    public List<Event> events = new ArrayList<>();
    public List<ReaderModel> readerModels = new ArrayList<>();
    public List<Reader> readers = new ArrayList<>();
    public List<SafetyEvent> safetyEvents = new ArrayList<>();

    public static class Settings {
        public String companyName;
        /** Sent as DateFormat (date pattern) and DateTimeFormat (time pattern). */
        public String dateFormat = "dd/MM/yyyy";
        public String dateTimeFormat = "HH:mm";
        public boolean autoPercentOfParent;
        public boolean autoNumberProduction;
        public boolean autoNumberTask;
        public boolean autoNumberMember;
        /** Prefixes of generated codes; the number part follows the highest code in use. */
        public String productionIdPrefix = "WP-";
        public String taskIdPrefix = "T-";
        public String memberIdPrefix = "M";
        public boolean isAccessCard;
        public Integer pageSize;
    }

    public static class User {
        public String userName;
        public String password;
        public String fullName;
        public boolean admin;
        /** Optional fixed key; otherwise one is derived from the user name (stable). */
        public String apiKey;
        /** Linked member: sent as ForemanRowId and itemRowId. */
        public Long memberRowId;
        /** Sites (root location ids) the user may pick; empty = not bound to sites, sees all. */
        public List<Long> siteIds = new ArrayList<>();
        /** Permitted api paths, e.g. "api/mobile/GetProjects". */
        public List<String> apiList = new ArrayList<>();
    }

    public static class Location {
        public Long id;
        public String name;
        /** Null for a site (root). */
        public Long parentId;
        public boolean isMustering;
        public boolean assignedToMap;
        public List<Double> coordinates;
        public Integer maxCapacity;
        public boolean productivityZone;
        /** Exit zone of the facility. */
        public boolean facilityOut;
    }

    public static class Status {
        public String name;
        public int value;
        public boolean confirmation;
        public boolean system;
    }

    public static class Option {
        public Long id;
        public String value;
        public Boolean isManager;
        public Boolean isSystemSetting;
    }

    public static class Grade {
        public Long rowId;
        public String name;
    }

    public static class MemberType {
        public Long id;
        public String name;
        public Long parentId;
    }

    public static class CostCode {
        public Long rowId;
        public String name;
        public String description;
    }

    public static class Subcontractor {
        public Long rowId;
        public String code;
        public String name;
        public String contactName;
        public String phoneNo;
        public String email;
        public String website;
        public String status;
        public String address1;
        public String address2;
        public String city;
        public String state;
        public String zipCode;
        public Long countryId;
        public Long tradeId;
    }

    public static class PayScale {
        public Long rowId;
        public String name;
        public double amount;
        /** "Hour", "Day" or "Month". */
        public String perWhat;
        /** Rate multipliers. */
        public double overTime;
        public double weekend;
        public double holiday;
        public double totalBenefit;
        public boolean weekendHolidayOverlap;
        public String creationDate;
    }

    public static class Shift {
        public Long rowId;
        public String name;
        public Long timeIntervalId;
        public String timeIntervalName;
        public boolean active;
        /** "HH:mm", UTC. */
        public String startTime;
        public String endTime;
    }

    public static class Meal {
        public Long rowId;
        public String code;
        public String name;
        public boolean active;
        public String dateFrom;
        public String dateTo;
    }

    public static class Named {
        public Long rowId;
        public String name;
    }

    public static class AttributeDef {
        public Long rowId;
        public String name;
        /** "List", "UserInput" or "Date". */
        public String type;
        /** Member types it applies to; empty = all. */
        public List<Long> memberTypeIds = new ArrayList<>();
        public List<AttributeValue> values = new ArrayList<>();
    }

    public static class AttributeValue {
        public Long rowId;
        public String value;
    }

    public static class Member {
        public Long rowId;
        /** Member code (ItemId / MemberId). */
        public String code;
        public String firstName;
        public String middleName;
        public String lastName;
        public Long memberTypeId;
        public Long gradeId;
        public Long titleId;
        public Long tradeId;
        public Long subcontractorId;
        public Long payScaleId;
        /** Id of a {@link Data#memberStatuses} option. */
        public Long statusId;
        /** Reports-to member. */
        public Long managerId;
        public Long assignedLocationId;
        public Long currentLocationId;
        public String lastSeen;
        public Long assemblyPointLocationId;
        public List<Long> shiftIds = new ArrayList<>();
        public List<Long> mealIds = new ArrayList<>();
        public boolean excludeTracking;
        public String dateJoined;
        /** Image URLs relative to the server, starting with "/". */
        public List<String> images = new ArrayList<>();
        /** Contact and document details, keyed like the app's ItemInfo fields. */
        public Map<String, String> info = new LinkedHashMap<>();
        public List<MemberAttribute> attributeValues = new ArrayList<>();
        public List<Skill> skills = new ArrayList<>();
        public List<AccessCard> accessCards = new ArrayList<>();
    }

    public static class MemberAttribute {
        public Long attributeId;
        /** For list attributes. */
        public Long valueRowId;
        /** For UserInput / Date attributes. */
        public String text;
    }

    public static class Skill {
        public Long rowId;
        public Long skillLevelRowId;
        public String skillLevelName;
        public Long days;
        public Long hours;
        public String startDate;
        public String endDate;
        public String trainingTitle;
        public Long locationId;
        public Long attachmentRowId;
        public String notes;
    }

    public static class AccessCard {
        public Long rowId;
        /** Stored upper-case. */
        public String tagId;
        public Long gearId;
        public String controlCardId;
        public String issueDate;
        public String retireDate;
        public String returnedDate;
        public boolean active;
        public boolean permanent;
    }

    public static class Project {
        public Long rowId;
        public String code;
        public String refId;
        public String name;
        public Long parentId;
        public int status;
        public Long locationId;
        public Long managerId;
        public Long baseProjectCodeRowId;
        public String startDate;
        public String endDate;
        public String finishedDate;
        public Double targetHours;
        public Double targetCosts;
        public Double percentOfParent;
        public List<Contact> contacts = new ArrayList<>();
        public List<Image> images = new ArrayList<>();
    }

    public static class Contact {
        public Long rowId;
        public Long contactId;
        public String name;
        public Long titleId;
        public String email;
        public String mobile;
        public boolean excludeFromNotifications;
    }

    public static class Image {
        public Long rowId;
        public String url;
        /** Image bytes, Base64; served at url (which starts with "/"). */
        public String contentBase64;
    }

    public static class Production {
        public Long rowId;
        public String code;
        public String refId;
        public String name;
        public Long projectId;
        public int status;
        public Long locationId;
        public Long supervisorId;
        public Long uomId;
        public Long costCodeId;
        public Long subcontractorId;
        public Long csiId;
        public Long orderId;
        public Long orderType;
        public Long allowedShifts;
        public String startDate;
        public String endDate;
        public String finishedDate;
        public Double targetHours;
        public Double targetCost;
        public Double targetQty;
        public Double percentOfProject;
        public Boolean useWP;
        public Integer manpowerDay;
        public Integer weekNo;
        public Integer dayNo;
        public Integer hourDay;
        public Long rowOrder;
    }

    public static class Task {
        public Long rowId;
        public String code;
        public String refId;
        public String name;
        public Long productionId;
        public int status;
        public Long locationId;
        public Long managerId;
        public Long uomId;
        public Long costCodeId;
        public Long subcontractorId;
        public Long csiId;
        public String orderId;
        public Long orderType;
        public String startDate;
        public String endDate;
        public String finishedDate;
        public Double targetQty;
        public Double targetHours;
        public Double targetCost;
        public Double percentOfProduction;
        public Long rowOrder;
        /** Captured quantity history; the total is their sum. */
        public List<Capture> captures = new ArrayList<>();
        public List<Evm> evm = new ArrayList<>();
    }

    public static class Capture {
        public String date;
        public double qty;
    }

    public static class Evm {
        public Long rowId;
        public Long tradeId;
        public String fromDate;
        public String toDate;
        public double plannedLaborHour;
        public double plannedLaborCost;
        public String basis;
    }

    public static class CsiTemplate {
        public Long rowId;
        public String code;
        public String name;
        public Long rowOrder;
        public List<CsiTask> tasks = new ArrayList<>();
    }

    public static class CsiTask {
        public Long rowId;
        public String code;
        public String name;
        public int status;
        public Long rowOrder;
        public Long uomId;
    }

    public static class Allocation {
        public Long rowId;
        public Long memberId;
        public Long taskId;
        public Long shiftId;
        public Long tradeId;
        public String assigned;
        /** Null while the member is on the task. */
        public String unassigned;
    }

    public static class ManagerAssignment {
        public Long rowId;
        public Long memberId;
        /** Exactly one of these is set. */
        public Long projectId;
        public Long productionId;
        public Long taskId;
    }

    public static class Attachment {
        public Long rowId;
        /** Pr_Project_Attachement, Pr_Production_Attachement or Pr_Task_Attachement. */
        public String tableName;
        public Long tableRowId;
        public String fileName;
        public String extension;
        public String description;
        public String modifiedDate;
        /** File bytes, Base64; may be absent. */
        public String contentBase64;
    }

    public static class Event {
        public Long rowId;
        public Long memberId;
        public String time;
        /** ClockIn, ClockOut, ClockBreakIn, ClockBreakOut or Read (a location read). */
        public String type;
        public Long locationId;
        public Long readerId;
        public String tagId;
        public Double lat;
        public Double lng;
        /** Token handed out for the clock-in/out photo upload. */
        public String token;
        /** File name of the clock-in/out photo uploaded with the token. */
        public String photo;
    }

    public static class ReaderModel {
        public Long rowId;
        public String model;
        public Integer antennaPorts;
        public Integer inputPort;
        public Long brandRowId;
        public String brandName;
        public String readerType;
    }

    public static class Reader {
        public Long rowId;
        /** The number on the reader's label (DeviceSetup's Reader ID, FixedReaderId). */
        public Long fixedReaderId;
        /** The site (root location) the reader is installed at. */
        public Long siteId;
        public String code;
        public String name;
        public String description;
        public String brand;
        public Long modelId;
        public String ip;
        public int port;
        public String macAddress;
        public String wifiMacAddress;
        public String serialNo;
        public String password;
        public String operatingMode;
        public String powerValued;
        public List<Antenna> antennas = new ArrayList<>();
    }

    public static class Antenna {
        public Long rowId;
        public String antennaId;
        public String name;
        public Integer antennaNo;
        public Double dBm;
        /** Location zone the antenna port reads into. */
        public Long locationId;
    }

    public static class SafetyEvent {
        public Long rowId;
        public int eventType;
        public int status;
        public String title;
        public Long locationId;
        public Long shiftId;
        public Long memberId;
        public String actionDate;
        public String recordTime;
        public String respondedTime;
        public Double lat;
        public Double lng;
    }
}
