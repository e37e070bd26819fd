package imix.client.core;

/**
 * A stopper is a thread that can be used as a shutdownhook to shutdown CSTP Client application at the end.
 *
 */
public class ClientStopper extends Thread
{
	/**
    * A lock to ensure the stopping operation is not run concurrently.
    */
   private static Object lock = new Object();

   /**
    * Indicate whether the stopping operation was executed before.
    */
   private static boolean executed = false;

   /**
    * this method can be used (as a shutdownhook) to shutdown the application at the end.
    *
    * @see java.lang.Runnable#run()
    */
   @Override
   public void run()
   {
      // The lock and flag are static, so even several stopper instances registered as hooks stop
      // the application at most once.
      synchronized (lock)
      {
         // If is has been executed, just return and do nothing.
         if (executed)
         {
            return;
         }

         System.err.println("===================start stopping........");
         ImixApplication.getLogger().error("===================start stopping........");

         // The flag is set only after stop returns; if stop throws, a later run will try again.
         ImixApplication.stop();

         System.err.println("===================stopped........");
         ImixApplication.getLogger().error("===================stopped........");

         // executed Property is set to true
         executed = true;

      }
   }
}
