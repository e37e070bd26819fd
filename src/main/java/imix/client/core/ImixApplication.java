package imix.client.core;

import imix.ConfigError;
import imix.DefaultMessageFactory;
import imix.FieldConvertError;
import imix.MessageFactory;
import imix.field.converter.IntConverter;
import imix.imixclientapi.version.Version;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.log4j.PropertyConfigurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quickfix.FileStoreFactory;
import quickfix.LogFactory;
import quickfix.MessageStoreFactory;
import quickfix.SLF4JLogFactory;
import quickfix.SessionSettings;
import quickfix.ThreadedSocketInitiator;
import quickfix.mina.AbstractIoHandler;
import quickfix.mina.ThreadPerSessionEventHandlingStrategy;
import quickfix.mina.initiator.AbstractSocketInitiator;
import quickfix.mina.initiator.IoSessionInitiator;

/**
 * Class implements a static CSTP Protocol Class. It creates a ThreadedSocketInitiator to maintain all IMIX transport layer connection.
 * 
 */
public final class ImixApplication
{
	private static AbstractSocketInitiator initiator = null;

	private static SessionSettings settings = null;

	private static Listener listener = null;
	
	private static Thread monitorThread = null;
	
	private static final int MONITOR_DELAY_TIME = 2000;

	private static final Logger log = LoggerFactory.getLogger("Client");

	public static final Logger getLogger() {
		return log;
	}
	
	private static ParseLogoutReason parseReason = null;
	
	public static ParseLogoutReason getParser(){
		return parseReason;
	}

	private static Object waitLock = new Object();

	
	/**
	 * All members and methods are static. So, make the constructor private to prevent unnecessary instantiation.
	 */
	private ImixApplication()
	{
	}

	/**
	 * Starts an CSTP Application instance. This method should be invoked before any other Interface of CSTP Client being invoked.
	 * 
	 * @param lis
	 *            the default event listener
	 * @param configFilePath
	 *            the path of config file
	 * @throws ConfigError
	 *             thrown if the client fails to initialize.
	 */
	public static void initialize(Listener lis, String configFilePath) throws ConfigError
	{
		// Start Log4j instance
		try
		{
			// Runs before settings are parsed so later log calls are already configured; a read
			// failure only prints and continues.
			initializeLog(configFilePath);
		}
		catch (IOException e1)
		{
			System.err.println("error during initialize Log");
		}
				
		log.info("Client API Version is: " + Version.VERSION);

		// Parse the configuration file.
		initSessionSettings(configFilePath);

		// Must run before the initiator is created, because it writes static sizes the transport
		// reads.
		initiateTrafficThrottling(settings);

		// The Listener has to be configured.
		if (lis == null)
		{
			getLogger().error("During Client initializing: The specified listener can't be null!");
			throw new ConfigError("The specified listener can't be null!");
		}
		else
		{
			listener = lis;
		}
		
		String logoutFilePath = "";
		if(settings.getDefaultProperties().containsKey("LogoutReasonFilePath")){
			logoutFilePath = (String)settings.getDefaultProperties().get("LogoutReasonFilePath");
			parseReason = new ParseLogoutReason(logoutFilePath);
		}else{
			// Default path, relative to the working directory, used when LogoutReasonFilePath is
			// absent.
			parseReason = new ParseLogoutReason("cfg/logoutReasons-cstp.cfg");
		}
		
		
		// initialize the attributes in the AbstractInitiator instance: initiator.
		MessageStoreFactory messageStoreFactory = new FileStoreFactory(settings);
		LogFactory logFactory = new SLF4JLogFactory(settings);
		MessageFactory messageFactory = new DefaultMessageFactory();

		// Create ImixApplication instance which implements Application in QFJ and
		// can listen to Session event.
		QfjApplication application = new QfjApplication(lis);

		// Create imix initiator
		try
		{
			initiator = new ThreadedSocketInitiator(application, messageStoreFactory, settings, logFactory, messageFactory);

		}
		catch (ConfigError e)
		{
			getLogger().error("ConfigError happens:" + e.getMessage());
			throw e;
		}
		
		// create the monitor thread to always monitor  every session
		monitorThread = new Thread() {
			@Override
			public void run() {
				// Loops until the JVM exits; as a daemon it does not keep the process alive.
				while(true){
					Iterator<ImixSession> iterator = ImixSession.getIMIXSessions().iterator();
					if(iterator!=null)
					{
						while(iterator.hasNext())
						{
							ImixSession imixSession = iterator.next();
							// Reports each enabled but unstarted session only once, using the
							// connection failure flag to avoid repeating the error every cycle.
							if(imixSession.isEnabled() && imixSession.isStarted()==false && imixSession.isConnectionFailureSent()==false)
							{
								listener.onError(imixSession, Listener.CONNECTION_FAILURE);
								imixSession.setConnectionFailureSent(true);
							}
						}
					}
					
					synchronized(waitLock)
					{
						try
						{
							// Waits up to 2000 ms between passes; notifying waitLock would start
							// the next pass early.
							waitLock.wait(MONITOR_DELAY_TIME);
						}
						catch (InterruptedException e)
						{
						}						
					}
				}}};
				
		// make it as daemon thread
		monitorThread.setDaemon(true);
		monitorThread.start();
		
		getLogger().info("Client application initialized.");
	}

	/**
    * Initializes a session setting instance <code>SessionSettings settings</code>.
    * 
    * @param configFilePath
    *            <code>String</code> the path of config file
    * @throws ConfigError
    *             if any error happens.
    */
   private static void initSessionSettings(String configFilePath) throws ConfigError
   {
      InputStream inputStream = null;
      try
      {
         inputStream = new FileInputStream(configFilePath);
         settings = new SessionSettings(inputStream);
      }
      catch (FileNotFoundException e)
      {
         getLogger().error("The config file does not exist!");
         throw new ConfigError("The config file does not exist!");
      }
      catch (ConfigError e)
      {
         getLogger().error("ConfigError happens:" + e.getMessage());
         throw e;
      }
      finally
      {
         try
         {
            // The stream is null when the file could not be opened, so there is nothing to close.
            if (inputStream != null)
            {
               inputStream.close();
            }
         }
         catch (IOException e)
         {
            getLogger().error("Error happens during close the config file!");
            throw new ConfigError("Error happens during close the config file!");
         }
      }
   }

	/**
	 * Check whether the Atr<code>ImixReceiveQueueSize</code> has been configured before creating Initiator.
	 * 
	 * @param settings
	 * @throws ConfigError
	 */
	private static void initiateTrafficThrottling(SessionSettings settings) throws ConfigError
	{
		// Either key may be absent, and then the static default is kept; a value that is not an
		// integer becomes a ConfigError.
		if (settings.getDefaultProperties().containsKey("ImixReceiveQueueSize"))
		{
			try
			{
				ThreadPerSessionEventHandlingStrategy.IMIX_RECEIVE_QUEUE_SIZE = IntConverter.convert(settings.getDefaultProperties().getProperty(
				      "ImixReceiveQueueSize"));
			}
			catch (FieldConvertError e)
			{
				getLogger().error("ConfigError happens:" + e.getMessage());
				throw new ConfigError(e.getMessage());
			}
		}
		
		if (settings.getDefaultProperties().containsKey("ImixMaximumConnectionBufferSize"))
		{
			try
			{
				AbstractIoHandler.IMIX_MAXIMUM_CONNECTION_BUFFERSIZE = IntConverter.convert(settings.getDefaultProperties().getProperty(
				      "ImixMaximumConnectionBufferSize"));
			}
			catch (FieldConvertError e)
			{
				getLogger().error("ConfigError happens:" + e.getMessage());
				throw new ConfigError(e.getMessage());
			}
		}
	}

	/**
	 * Stops the IMIX Application, which means it will disconnect all sessions and then stop the application instance: initiator.
	 */
	public static void stop()
	{
		// stop the initiator
		initiator.stop();
		// unregister the ImixSessions
		ImixSession.unregisterSessions();
		
		// Shuts down the shared filter executor, so sessions cannot be started again in this JVM
		// without a new executor.
		IoSessionInitiator.filterExcutor.shutdown();
		getLogger().info("Client application stopped.\tAll ImixSessions are stopped.");

	}

	/**
	 * Returns the initiator instance for this Application. This getter method will be used to create Connections for new Session.
	 * 
	 * @return the Initiator instance
	 */
	static AbstractSocketInitiator getInitiator()
	{
		// Null until initialize has created the initiator.
		return initiator;
	}

	/**
	 * Returns the sessionSettings instance for this Application. This getter method will be used to create Connections for new Session.
	 * 
	 * @return the SessionSettings instance
	 */
	static SessionSettings getSessionSettings()
	{
		// Null until initialize has parsed the config file.
		return settings;
	}

	/**
	 * Configures log4j from the file named by the SLF4JLogPropertiesFilePath line of the config file,
	 * falling back to log4j.properties in the working directory.
	 * 
	 * @return false if no log config file could be found
	 */
	private static boolean initializeLog(String configFile)
	      throws IOException, ConfigError
	{		
		String propertiesFilePath = "";

		BufferedReader fr = new BufferedReader(new FileReader(new File(configFile)));
		String input = "";
		int index = 0;
		try
		{
			while ((input = fr.readLine()) != null)
			{
				index = input.indexOf("SLF4JLogPropertiesFilePath=");
				// Only a line that begins with the key counts; an indented or commented-out key is
				// ignored.
				if ( index == 0)
				{
					propertiesFilePath = input.substring(index + "SLF4JLogPropertiesFilePath=".length(), input.length());
					if (!new File(propertiesFilePath).exists())
					{
						System.err.println("can not find " + propertiesFilePath);
						// A named log config file that is missing fails initialize.
						throw new ConfigError("can not find " + propertiesFilePath);
					}
					// The first matching line wins; later ones are not read.
					break;
				}
			}
		}
		finally
		{
			fr.close();
		}

		// Empty means no key line was found, so log4j.properties in the working directory is the
		// fallback.
		if (propertiesFilePath.equals(""))
		{
			if (!new File("log4j.properties").exists())
			{
				return false;
			}
			propertiesFilePath = "log4j.properties";
		}

		PropertyConfigurator.configure(propertiesFilePath);
		return true;
	}
}
