/*
 * Copies the device's phone contacts into the local account store on a background thread, then
 * asks the running client to reload them. After a fixed pause it queries every phone row sorted by
 * display name, cleans up each number and inserts name/number pairs whose number is 11 characters
 * long and that are not stored yet. The cursor is closed before the refresh, and the refresh
 * happens only once a client exists.
 */
package orange.poc.client.android.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import orange.poc.client.android.util.AccountManager;

import org.wellador.util.SipLog;

/**
 * Copies the phone's contacts with 11-digit numbers into the local database,
 * then lets the client refresh its contacts.
 */
public final class ContactSyncThread extends Thread
{
    
    private Context context;
    private PoCService service;
    
    public ContactSyncThread(Context context, PoCService service)
    {
        this.context = context;
        this.service = service;
    }
    
    @Override
    public final void run()
    {
        super.run();
        
        try
        {
            // An interrupted pause is only printed; the sync still runs.
            sleep(2000);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        ContentResolver cr = context.getContentResolver();
        // Columns are read by position below, so index 0 must stay the name and index 1 the
        // number.
        final String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER };
        
        Cursor phone =
            cr.query(Phone.CONTENT_URI, PHONES_PROJECTION, null,
                null, "display_name COLLATE LOCALIZED ASC");
        
        AccountManager mgr =
            new AccountManager(context);
        AccountManager facade = mgr.open();
        while(phone.moveToNext())
        {
            String name = phone.getString(0);
            String regPhoneNumber = phone.getString(1);
            // Rows without a number are skipped; a missing name falls back to the number.
            if(regPhoneNumber == null)
            {
                continue;
            }
            
            if(name == null)
            {
                name = regPhoneNumber;
            }
            
            try
            {
                // Cleanup runs in order: drop the leading five-digit prefix, drop the first three
                // characters when the marker appears, then join the hyphen-separated pieces, so
                // "123-4567-8901" becomes "12345678901".
                if(regPhoneNumber.startsWith("17951"))
                {
                    regPhoneNumber =
                        regPhoneNumber.substring(5, regPhoneNumber.length());
                }
                if(regPhoneNumber.contains("+86"))
                {
                    regPhoneNumber =
                        regPhoneNumber.substring(3, regPhoneNumber.length());
                }
                
                if(regPhoneNumber.contains("-"))
                {
                    String[] strs = regPhoneNumber.split("-");
                    String tmp = "";
                    for(int i = 0; i < strs.length; i++)
                    {
                        tmp += strs[i];
                    }
                    regPhoneNumber = tmp;
                }
                
                // Only 11-character results are kept; the hasContact check stops repeated syncs
                // from storing duplicate pairs.
                if(regPhoneNumber.length() == 11)
                {
                    SipLog.info("PoC", "Debug >>> PoCThread >> neeed existed >> "
                        + name + " >> " + regPhoneNumber);
                    if(facade.hasContact(name, regPhoneNumber))
                    {
                        SipLog.info("PoC", "Debug >>> PoCThread >> existed >> " + name
                            + " >> " + regPhoneNumber);
                        continue;
                    }
                    
                    SipLog.info("PoC", "Debug >>> PoCThread >> insert >> " + name +
                        " >> " + regPhoneNumber);
                    
                    facade.insertContact(name, regPhoneNumber);
                }
            }
            catch(Exception e)
            {
                // A failing row is printed and skipped, and the loop goes on with the next row.
                e.printStackTrace();

            }
        }
        phone.close();
        
        // pocClient stays null until startClient runs.
        if(service.pocClient != null)
        {
            service.pocClient.refreshContacts();
        }
    }
}
