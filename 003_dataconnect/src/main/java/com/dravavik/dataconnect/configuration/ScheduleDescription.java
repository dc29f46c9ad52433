package com.dravavik.dataconnect.configuration;

import org.apache.log4j.Logger;

/**
 * ScheduleDescription is responsible for storing information about the schedule for a single 
 * manufacturer of the DataConnect Service.
 */
public class ScheduleDescription
{
  private static final Logger LOG = Logger.getLogger(ScheduleDescription.class);
  
  /**
   * The default cron expression.
   */
  private static final String DEFAULT_CRON_EXPRESSION = "0 * * ? * *";
  private static final String  WILD_CARD   = "*";
  private static final String  SPLIT_CHAR  = " ";
  private static final String   ANY_CHAR   = "?";
  private static final String  ZERO_CHAR   = "0";
  /**
   * 6 fields (seconds, minutes, hours, day of month, month, day of week), taken from the default
   * expression. Its 11 characters are also the minimum length accepted.
   */
  private static final int           NUM_FIELDS   = DEFAULT_CRON_EXPRESSION.split(SPLIT_CHAR).length;
  private static final int           MINUTES_INDEX   = 1;
  private static final int                  HOURS_INDEX   = 2;
  private static final int       DAY_OF_WEEK_INDEX   = 5;
  
  /**
   * Defines the frequency for the schedule for a particular manufacturer
   *
   */
  public enum Frequency 
  { 
    Daily,
    Weekly, 
    RunOnce;
    
    /**
     * Returns the Frequency enum associated with the specified ordinal
     * @return the Frequency enum associated with the specified ordinal, or null if none
     */
    public static Frequency byOrdinal(int ordinal)
    {
      // Ordinals follow declaration order (Daily 0, Weekly 1, RunOnce 2), so reordering the
      // constants means changing this switch too. Any other value gives null.
      Frequency frequency = null;
      switch (ordinal)
      {
        case 0:
          frequency = Daily;
          break;
          
        case 1:
          frequency = Weekly;
          break;
         
        case 2:
          frequency = RunOnce;
          break;
      }
      
      return frequency;
    }
  }
  
  private String    cronExpression;   //Cron expression that defines this schedule
  private String     manufacturerId; //The manufacturer this schedule belongs to
  private boolean    enabled;        //Is the schedule enabled
  
  /**
   * 
   * @param manufacturerId
   */
  public ScheduleDescription(String manufacturerId)
  {
    this.manufacturerId = manufacturerId; 
  }
  
  /**
   * 
   * @param manufacturerId
   * @param cronExpression
   */
  public ScheduleDescription(String manufacturerId, String cronExpression)
  {
    this(manufacturerId);
    this.cronExpression = cronExpression;
  }
  
  /**
   * 
   * @param manufacturerId
   * @param cronExpression
   * @param enabled
   */
  public ScheduleDescription(String manufacturerId, String cronExpression, boolean enabled)
  {
    this(manufacturerId, cronExpression);
    this.enabled = enabled;
  }
  
  /**
   * Returns the Cron expression that defines the schedule to be used when determining how often 
   * to automate polling for a particular manufacturer.
   * @return the Cron expression that defines this schedule.
   */
  public String getCronExpression()
  {
    return this.cronExpression;
  } 
  
  /**
   * Returns the unique name used to identify a manufacturer.
   * @return the unique name used to identify a manufacturer.
   */
  public String getManufacturerId()
  {
    return this.manufacturerId;
  }
  
  /**
   * Returns the flag used to determine whether the schedule is enabled.
   * @return the flag used to determine whether the schedule is enabled. 
   */
  public boolean isEnabled()
  {
    return this.enabled;
  }
  
  /**
   * Gets and returns the Frequency in use by this schedule
   * @return  the Frequency in use by this schedule
   */
  public Frequency getFrequency()
  {
    Frequency freq = Frequency.RunOnce;
    // The default expression, which fires every minute, also counts as RunOnce, as does anything
    // shorter than its 11 characters.
    if (cronExpression == null ||
        cronExpression.length() < DEFAULT_CRON_EXPRESSION.length() ||
        DEFAULT_CRON_EXPRESSION.equals(cronExpression))
    {
      return freq;
    }
    String[] parts = cronExpression.split(SPLIT_CHAR);
    // Needs at least six space-separated fields. setCronExpression(String) stores its argument
    // without checking.
    if (WILD_CARD.equals(parts[DAY_OF_WEEK_INDEX])) 
    {
      freq = Frequency.Daily;
    }
    else
    {
      freq = Frequency.Weekly;
    } 
    return freq;
  }
  
  /**
   * Gets and returns the number of hours for this schedule.
   * @return the number of hours for this schedule, or 0 if the schedule RunOnce or null
   */
  public int getHours()
  {
    int hours = 0;
    Frequency freq = this.getFrequency();
    if (freq != Frequency.RunOnce)
    {
      String[] parts = cronExpression.split(SPLIT_CHAR);
      
      // Throws NumberFormatException when the field is not a plain number, such as "*" or "0/5".
      hours = Integer.parseInt(parts[HOURS_INDEX]);  
    }
    return hours;
  }
  
  /** 
   * Gets and returns the number of minutes for this schedule.
   * @return number of minutes for this schedule, or 0 if RunOnce or null
   */
  public int getMinutes()
  {
    int min = 0;
    Frequency freq = this.getFrequency();
    if (freq != Frequency.RunOnce)
    {
      String[] parts = cronExpression.split(SPLIT_CHAR);
      
      min = Integer.parseInt(parts[MINUTES_INDEX]);  
    }
    return min;
  }
  
  /**
   * Returns the day of the week for this schedule.
   * @return the day of the week for this schedule (the cron day-of-week value minus one), or 0 
   *         when the schedule is set to daily or RunOnce or null
   */
  public int getDayOfWeek()
  {
    int day = 0;
    Frequency freq = this.getFrequency();
    if (freq == Frequency.Weekly)
    {
      String[] parts = cronExpression.split(SPLIT_CHAR);
      
      // Cron day-of-week 1..7 maps to 0..6; "0 30 14 ? * 2" gives 1.
      day = Integer.parseInt(parts[DAY_OF_WEEK_INDEX]) - 1;  
    }
    return day;
  }
  
  /** 
   * Create a Cron expression based on the frequency, hours, minutes, and day of week.
   * @param frequency  the Frequency for the Cron expression
   * @param hours      the number of hours for the Cron expression
   * @param minutes    the number of minutes for the Cron expression
   * @param dayOfWeek  the zero-based day of the week for the Cron expression
   */
  public void setCronExpression(Frequency frequency, int hours, int minutes, int dayOfWeek)
  {
    String tmp = null;
    // Example: Weekly, 14, 30, 1 gives "0 30 14 ? * 2", and Daily with the same values gives "0 30
    // 14 ? * *". Hours and minutes are not range-checked.
    if (frequency != Frequency.RunOnce)
    {
      //Fields: seconds, minutes, hours, day of month, month, day of week
      StringBuilder buf = new StringBuilder();
      buf.append(ZERO_CHAR);
      buf.append(SPLIT_CHAR);
      buf.append(minutes);
      buf.append(SPLIT_CHAR);
      buf.append(hours);
      buf.append(SPLIT_CHAR);
      buf.append(ANY_CHAR);
      buf.append(SPLIT_CHAR);
      buf.append(WILD_CARD);
      buf.append(SPLIT_CHAR);
      buf.append(frequency == Frequency.Weekly ? dayOfWeek + 1 : WILD_CARD);
      tmp = buf.toString();
    }
    
    // For RunOnce, tmp is still null, so it fails this check and is stored as null, with the error
    // logged.
    if (!isValidCronExpression(tmp))
    {
      LOG.error("Attempting to define an invalid cron expression (" + tmp + ") - ignoring the expression.");
      tmp = null;
    }
    this.cronExpression = tmp;
  }
  
  /**
   * Defines the Cron expression that defines the scheduling information.
   * @param cronExpression the Cron expression to persist
   */
  public void setCronExpression(String cronExpression)
  {
    this.cronExpression = cronExpression;
  }
  
  /**
   * Persists the enabled flag for this schedule. This flag is used to determine whether this
   * schedule is active or not (via enabled or disabled).
   * @param enabled true when the schedule is enabled 
   */
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }
  
  /*
   * Returns true if the expression is non-null, at least as long as the default expression and
   * has the same number of fields.
   */
  public static boolean isValidCronExpression(String cronExpression)
  {
    LOG.trace("isValidCronExpression(String)");

    boolean valid = false;
    // Field values are not checked, so "0 99 99 ? * *" passes.
    if (cronExpression != null && cronExpression.length() >= DEFAULT_CRON_EXPRESSION.length())
    {
      String[] split = cronExpression.split(SPLIT_CHAR);
      valid = (NUM_FIELDS == split.length);
    }
    return valid;
  }
}
