/*
 * Turns the JSON arrays of an info update into app state held in the static Model and saved
 * through DBProvider. Messages are compared with the last saved message date, new ones are stored,
 * and the id of the last new one becomes Model.lastMessageID. For family data, every known member
 * is first flagged deleted. Each JSON entry then finds or creates a FamilyMember, which is filled
 * by a chain of per-section parsers and saved. Members no entry reached are dropped at the end,
 * but only if the controller never reports that member updates are no longer required.
 * processMessages needs a signed-in user, and processFamilyMember quietly skips without one.
 */
package com.miritec.android.utils;

import android.content.Context;

import com.miritec.android.communication.http.URLs;
import com.miritec.android.communication.http.requests.InfoUpdate;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.family.UserMessage;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.data.providers.FileProvider;
import com.miritec.android.utils.log.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoUpdateParser {
	private static final String LOG_TAG = "InfoUpdateHelper";

	/**
	 * Update last message received.
	 */
	public static void processMessages(JSONArray msgs) {
		// Without a signed-in user there is no uid to refresh last values for, so the whole batch
		// is ignored.
		if ( Model.getCurrentUser() == null )
			return;
		
		// Runs before Model.lastMessageDate is read below, so the date comparison uses whatever
		// this call leaves in Model.
		DBProvider.refreshLastValues(Model.getCurrentUser().uid);
		
		// mdate is read once, so every message in the batch is compared with the date as it stood
		// before the batch, not with earlier messages in the same batch.
		String mdate = Model.lastMessageDate  ; 
	    String mid = "";
	    // A message that throws or is not new is skipped; mid keeps the id of the last new one.
	    for (int i=0;i<msgs.length();i++)
	    {
	    	//check if the message is new
	    		try {
					// An empty id means the message was not new. A new message with empty text
					// still returns its id, so it still counts here.
					String id = handleOneMessageWithLastDateCheck(msgs.getJSONObject(i),mdate);
					if (id.length()>0)
						mid = id;
				} catch (Exception e) {
					// A malformed entry, such as one with no "Message" object or an unparsable
					// date, is logged and the loop continues with the next one.
					Log.d(LOG_TAG,"Exception getting message"+e);
				}	    		    	
	    }
	    // lastMessageID takes the id of the last entry judged new; with none, it stays as it was.
	    if (mid.length()>0)
	    {
	    	//set the last message id
	    	Model.lastMessageID=mid;
	    	// Reached only when at least one message in the batch was judged new, and only after
	    	// lastMessageID has been assigned.
	    	DBProvider.saveLastMid();
	    }
	}
	
	/**
	 * Check if the message message received is new compared to the last message date saved in model.
	 * @param aMessage
	 * @param mdate date of the last message
	 * @return id of the message, or empty if it is not new
	 * @throws JSONException 
	 */
	private static String handleOneMessageWithLastDateCheck(JSONObject aMessage, String mdate) throws JSONException {
		
	    // Handle each new message
	    boolean isNew=false;
	    // Each array entry wraps the real fields in a "Message" object. If the key is missing,
	    // JSONException goes to processMessages, which logs it and skips the entry.
	    JSONObject actualMessage = aMessage.getJSONObject("Message");
	    // When no last date is known (null, empty or Utils.notknown()), every message counts as
	    // new.
	    if (mdate!=null && mdate.length()>0 && !mdate.equals(Utils.notknown()))
	    {
	    	// The server "created" value is converted to the same format as mdate so the two
	    	// strings can be compared.
	    	String newMsgDate=Utils.getSDFFromJSDate(actualMessage.getString("created"));	    		    			    			    	
	    	// Only a strictly positive comparison result marks the message new; zero or less
	    	// leaves it ignored.
	    	if (Utils.compareTimedate(mdate,newMsgDate)>0)
	    	{
	    		isNew=true;	    		
	    	}	    	
	    }else
	    {
	    	isNew=true;    		    		
	    }
	    String mid = "";
	    if (isNew)
	    	mid =  handleNewMessage(actualMessage);
	    // Returns an empty string for an old message, which processMessages reads as "nothing
	    // new".
	    return mid;
	}

	/**
	 * Function to handle a new message received.
	 * @param actualMessage to add
	 * @throws JSONException
	 */
	 private static String handleNewMessage(JSONObject actualMessage) throws JSONException {    
		
		String mid = "";
		if (actualMessage==null )
			return mid;
		
		 // Each getString throws if its key is missing, so the message is not saved and the caller
		 // logs the exception.
		 mid = actualMessage.getString("id");
	    String channel = actualMessage.getString("channel");	    	    
	    String msg = actualMessage.getString("message");	    
	    actualMessage.getString("user_id");
	    
		String senddate = Utils.getSDFFromJSDate(actualMessage.getString("created"));		
	    
		String fromUserId=actualMessage.getString("user_id");
	    
	    
	    // A message with empty text is not stored, but its id is still returned, so it still
	    // advances lastMessageID.
	    if (msg.length() > 0) {
	    	// A stored message starts with STATUS_UNKNOWN; the sender is the "user_id" field.
	    	UserMessage um=new UserMessage(mid,channel,msg,senddate,FamilyMember.Status.STATUS_UNKNOWN,fromUserId,false);
	    	DBProvider.saveNewMessage(um);
	    }	   
	    return mid;
	}
	
	
	
	
	//////////helpers for family
	 /**
	     * Update family members.
	     * 
	     */
	       public static void processFamiliesJSON(JSONArray families,Context ctx,InfoUpdate.InfoUpdateController controller) {
	    	
	    	// A null array changes nothing: no member is flagged deleted and none is cleared.
	    	if (families != null) {
	    		int length = families.length();	        	
	        	    	        	//change status of all fm to deleted. getting update from server them set to deleted=false. if member never set to deleted=false it means it has been deleted from this family.
	        	for (FamilyMember fm : Model.getFamilyMembersList())
	        		fm.deleted=true;        	
	            // A parse failure is logged and the loop continues. If it happens before
	            // processFamilyMember clears the deleted flag of an existing member,
	            // clearDeletedMembers removes that member at the end.
	            for (int i = 0; i < length; i++) {	            	
	                try {
	                    // Each entry is read as text and parsed again into its own JSONObject.
	                    JSONObject member = new JSONObject(families.getString(i));
	                   processFamilyMember(member,ctx,controller);  	   
	                   // Returning here skips clearDeletedMembers, so the members not yet reached
	                   // are kept.
	                   if (!controller.isMemberUpdateRequired())
	                	   return;//stop loop if member update is no longer required
	                } catch (JSONException e) {
	                	Log.v("UpdateFamilyInfo", "processFamilyMember exception "+e);
	                }
	            }	            
	            // Removes every member still flagged deleted, that is, known members that no entry
	            // in this update reached.
	            Model.clearDeletedMembers();
	        }
	        
	    }
	   
	   
	   
	   
	   
	   
	  
	   
	   /**
	    *  get properties from json object of each family member and process.
	    * @param member json object of the member
	    * @param ctx context of the calling task
	    * @param controller info update helper
	    * @throws JSONException 
	    */
	   private static void processFamilyMember(JSONObject member,Context ctx,InfoUpdate.InfoUpdateController controller) throws JSONException {
		   
		   // An empty object or a missing signed-in user skips the entry without error.
		   if (member==null || member.length()==0 || Model.getCurrentUser()==null)
			   return;
		   
		   // getString throws JSONException if "id" is absent, and the caller logs it.
		   String uid = member.getString("id");
		   
		   if ( uid == null || uid.length()==0 )	   
			   return;
		   
		   // Decides below whether the member is saved as the user's own record or as one of their
		   // contacts.
		   boolean isCurrent = uid.equals(Model.getCurrentUser().uid);
		   boolean addMember = false;
		   
		   // An existing member is updated in place, so any field a section parser does not
		   // overwrite keeps its old value.
		   FamilyMember fm = Model.getFamilyMember(uid);		
		   if (fm == null) {
			   // Family pin, account id and email for a new member are copied from the signed-in
			   // user, not from the JSON.
			   fm = new FamilyMember(		                    		     
					   member.getString("firstName"),
					   member.getString("lastName"),
					   member.getString("id"),
					   Model.getCurrentUser().familyPin,
					   member.getString("personalPin"));			                
			   
			   fm.accountId=Model.getCurrentUser().accountId;
			   fm.email=Model.getCurrentUser().email;
			   fm.skyhookRegistered=member.getString("skyhook_registration");
			   // A new member is added to Model only after all parsing. If a parser throws, the
			   // member is never added or saved.
			   addMember = true;
		   }else {
			   fm.firstName = member.getString("firstName");
			   fm.lastName = member.getString("lastName");
			   // Rebuilt here because first or last name may have changed since the last update.
			   fm.fullName = fm.firstName + " " + fm.lastName;	                		
			   // Marks the member as still present so clearDeletedMembers keeps it.
			   fm.deleted=false;
		   }
		   
		   //package data received into fm object
		   processCommonInfo(member,fm,ctx);
		   // Each section parser throws JSONException if its key is missing. That aborts this
		   // member before saving, while fields already set keep their new values.
		   processMedicalInfo(member,fm);
		   processLocationInfo(member,fm);
		   processAddressInfo(member,fm);
		   processEmergencyInfo(member,fm);
		   processPhysicalInfo(member,fm);	   		   
		   
		   //saves 
		   //only if the member update is still required
		   if (controller.isMemberUpdateRequired())
		   {		   
		   // The flag is checked again after parsing. If updates stopped being required meanwhile,
		   // a new member is neither added nor saved, though an existing member's in-memory fields
		   // have already changed.
		   if (addMember)//add data to class objects.
			   Model.addFamilyMember(fm, isCurrent);	
		   //saveto db 
		   if (isCurrent) {
			   // The signed-in user's own record is saved with its status; any other member is
			   // saved as a contact under the current user's uid.
			   DBProvider.saveUser(fm,null);
			   DBProvider.saveStatus(fm);
		   } else		        
			   DBProvider.saveUserContact(fm,Model.getCurrentUser().uid);		                
		   }			   
	   }

		/**
		 * function to retrieve commonInfo data from json object
		 * @param member json object of a member	
		 * @return whether everything went ok
		 * @throws JSONException 
		 */
		private static int processCommonInfo(JSONObject member,FamilyMember mem,Context ctx) throws JSONException {
			
	        
		       // Returns 1 on every path, and processFamilyMember ignores the value.
		       if (member==null)
		    	   return 1;
		        
		          	            
		            // A value other than "M" or "F" leaves mem.sex as it was.
		            if (member.getString("sex").equals("M"))
		            	mem.sex = FamilyMember.FamilyMemberSex.SEX_MALE;
		            else if (member.getString("sex").equals("F"))
		            	mem.sex = FamilyMember.FamilyMemberSex.SEX_FEMALE;
		           
		            mem.birthday = member.getString("birthday");
		            
		            // "H" maps to help and "S" to OK; any other code resets the status to unknown.
		            if  (member.getString("status").equals("H"))
		            	mem.status = FamilyMember.Status.STATUS_HELP;
		            else if (member.getString("status").equals("S"))
		            	mem.status = FamilyMember.Status.STATUS_OK;
		            else 	            	
		                mem.status = FamilyMember.Status.STATUS_UNKNOWN;
		           
		            // Any failure in the photo step, including a missing "picFileName" or a failed
		            // download, is logged and does not stop the member being processed.
		            try {	            	
		            	String pic = member.getString("picFileName");		            		            	
		            	
		                // The literal text "null" from the server clears the link and requests no
		                // download.
		                if (pic.equals("null") )
		                	mem.photoLink = "";
		                else if ( !mem.photoLink.equals(pic) || mem.photoBmp==null ) {		                		                	
		                	mem.photoLink = pic;
		                	// The local file is named after the personal pin; for example, pin
		                	// 1234 gives "1234.png".
		                	mem.photoFile=String.format("%s.png",mem.personalPin);
		                	if (mem.photoLink.length()>0)		                		
		                	{
		                		// 70 dp is converted to pixels for the device's density and used
		                		// as both width and height of the download.
		                		int scale=Utils.convertDipsToPixels(ctx, 70);
		                		FileProvider.downloadFile(URLs.HOST_CONTENT+mem.photoLink,ctx,scale,scale,true,mem.photoFile);
		                		mem.resetMemberPicture();
		                	}		                	    			                	
		                }
		            
		            } catch (Exception ex) {
		                Log.d("UpdateFamilyInfo", "Photo image", ex);	
		            }
		           		           		            
		        
		    
		    return 1;
		}
		
		/**
		 * function to retrieve medicalInfo data from json object
		 * @param member json object of a member	
		 * @return whether everything went ok
		 * @throws JSONException 
		 */
		private static boolean processMedicalInfo(JSONObject member,FamilyMember mem) throws JSONException {
			
					  			
		            // "PersonalMessage" holds either JSON array text or the literal "null", which
		            // clears the instructions.
		            if (member.getString("PersonalMessage").equals("null"))		            	 
		            	mem.emergencyInstructions = ""; 
		            else {
		            	JSONArray msgs = new JSONArray(member.getString("PersonalMessage"));
		            	  //iterate through array
		            	if (msgs.length()>0)
		            		mem.emergencyInstructions="";
		                for(int i=0; i<msgs.length(); i++) {
		                	String msg = msgs.getString(i);
		                	// Pieces are joined with no separator; for example, ["Call mum. ",
		                	// "Inhaler in bag."] becomes one string.
		                	mem.emergencyInstructions = mem.emergencyInstructions.concat(msg);		                	 
		                }
		                // CR-LF line breaks become HTML breaks for display.
		                mem.emergencyInstructions = mem.emergencyInstructions.replace("\r\n", "<br>");
		            }
		                               
		            // With "null", all four lists keep their old contents and the method returns
		            // false.
		            if (!member.getString("MedicalInfo").equals("null")) {
		            	JSONArray medicalinfos = new JSONArray(member.getString("MedicalInfo"));
		            	  if (medicalinfos != null) 
		   	            {
		            		// All lists are cleared before refilling; medicalInformation itself is
		            		// not refilled by this loop.
		            		mem.medicalInformation.clear();
		            		mem.medicalInformation_allergies.clear();
		            		mem.medicalInformation_medicalConditions.clear();
		            		mem.medicalInformation_medications.clear();
		            		
		   	            	   for(int l=0; l<medicalinfos.length(); l++) {  
		   	                    
		   	            		String temp = ""; 
		   	            		// Each entry is stored as "label : description"; for example,
		   	            		// label "Peanuts" and description "severe" give "Peanuts :
		   	            		// severe".
		   	            		temp= medicalinfos.getJSONObject(l).getString("label") +" : "+medicalinfos.getJSONObject(l).getString("description");
		   	            	
		   	            	    // Categories are matched exactly and case-sensitively. An entry in
		   	            	    // any other category is dropped.
		   	            	    if (medicalinfos.getJSONObject(l).get("category").toString().compareTo("Allergies")==0)
		   	            	    	mem.medicalInformation_allergies.add(temp);
		   	            	    if (medicalinfos.getJSONObject(l).get("category").toString().compareTo("Medications")==0)
		   	            	    	mem.medicalInformation_medications.add(temp);
		   	            	    if (medicalinfos.getJSONObject(l).get("category").toString().compareTo("MedicalConditions")==0)
		   	            		   mem.medicalInformation_medicalConditions.add(temp);
		   	            	   }
		   	            	// The return value only reports whether the lists were rebuilt;
		   	            	// processFamilyMember ignores it.
		   	            	return true;
		   			   }
		            }
		            		    				    
		    return false;
		   }		
		
		/**
		 * function to retrieve locationInfo data from json object
		 * @param member json object of a member	
		 * @return whether everything went ok
		 * @throws JSONException 
		 */
		private static boolean processLocationInfo(JSONObject member,FamilyMember mem) throws JSONException {
			
			
			JSONArray locInfos;
	        JSONObject locInfo;
	              
	        if (Model.getCurrentUser()==null)//no signed-in user
	        	return false;
	        
	        // The same test as in processFamilyMember, repeated here because only the JSON and the
	        // member are passed in.
	        boolean isCurrent = member.getString("id").equals(Model.getCurrentUser().uid);
	        
	        // Set the location fields
            if (isCurrent) {
                // For the signed-in user only the status time is taken. Position, accuracy and
                // address are not read from the server.
                mem.statusUpdatedTime = Utils.getSDFFromJSDate(member.getString("statusTimestamp"));
            } else {
            	//update location
                mem.statusUpdatedTime =  Utils.getSDFFromJSDate(member.getString("statusTimestamp"));
                // A missing or empty converted time is shown as Utils.notknown().
                if (mem.statusUpdatedTime==null || mem.statusUpdatedTime.equals(""))
                		mem.statusUpdatedTime=Utils.notknown();
                // Without location data the member is hidden and no other location field is
                // touched.
                if (member.getString("LocationInfo").equals("null")) {
                	mem.setVisible(false);
                	return false;
                }
                else {
	            	locInfos = new JSONArray(member.getString("LocationInfo"));	
	                if (locInfos == null)
	                	return false;	                
	                // Only the first entry is used. An empty array makes getJSONObject throw,
	                // which aborts this member.
	                locInfo = locInfos.getJSONObject(0);
	                String lat = locInfo.getString("lat");
	                String lon = locInfo.getString("lon");	            
	              
	                // The position is set only when both coordinates are present; otherwise the
	                // previous position stays.
	                if (lat != null && lon != null && !lat.equals("null") && !lon.equals("null"))
	                    mem.setMapPosition(locInfo.getDouble("lat"), locInfo.getDouble("lon"));
	                
	                if (locInfo.getString("locTimestamp")==null || locInfo.getString("locTimestamp").equals("null"))
	                	mem.locationUpdatedTime=Utils.notknown();
	                else
	                	mem.locationUpdatedTime = Utils.getSDFFromJSDate(locInfo.getString("locTimestamp"));
	                
	                // -1.0 is stored when the server sends no accuracy.
	                if (locInfo.getString("accuracy")!=null && !locInfo.getString("accuracy").equals("null"))
	                    mem.setAccuracy(locInfo.getDouble("accuracy"));
	                else
	                    mem.setAccuracy(-1.0D);
	
	                String address1 ="";
	                String address2 ="";
	                // isNull is true for both a missing key and a JSON null, so either gives an
	                // empty address line.
	                if (!locInfo.isNull("address1"))              		  
	                    address1 = locInfo.getString("address1");
	                if (!locInfo.isNull("address2"))
	                    address2 = locInfo.getString("address2");
	                mem.setAddress(address1, address2);	                
	            }           
                
            }           

		    return true;
		}
		
		/**
		 * function to retrieve AddressInfo data from json object
		 * @param member json object of a member	
		 * @throws JSONException 
		 */
		private static void processAddressInfo(JSONObject member,FamilyMember mem) throws JSONException {
			
			
			JSONArray addresses;						 
				            					            	
	            // Address info
	            
	            if (!member.getString("AddressInfo").equals("null"))
	            {
	            	addresses = new JSONArray(member.getString("AddressInfo"));
	            	
	            	if (addresses!=null)
	            	{	            	
	            		// Only the types "Home", "Work" and "School" are used, matched exactly. A
	            		// later entry of the same type overwrites an earlier one, and a type
	            		// absent from the update keeps its old address.
	            		for (int j = 0; j < addresses.length(); j++) {
	            			JSONObject addr = new JSONObject(addresses.getString(j));
	            			if( addr.getString("type").equals("Home") )
	            				mem.homeAddress = addr.getString("street") + " " + addr.getString("city") + " " +  addr.getString("state")  + " " +  addr.getString("zip");
	            		    else if( addr.getString("type").equals("Work") )
	            		    	mem.workAddress = addr.getString("street") + " " + addr.getString("city") + " " +  addr.getString("state")  + " " +  addr.getString("zip");
	            		    else if( addr.getString("type").equals("School") )
	            		    	mem.schoolAddress = addr.getString("street") + " " + addr.getString("city") + " " +  addr.getString("state")  + " " +  addr.getString("zip");	            			
	            		}        
	            	
	            	}
	            }             
		            
		}
		
		/**
		 * function to retrieve communicationInfo data from member json object
		 * @param member json object of a member	
		 * @return whether everything went ok
		 * @throws JSONException 
		 */
		private static boolean processEmergencyInfo(JSONObject member,FamilyMember mem) throws JSONException {
									
			JSONArray comms;
			JSONObject comm;
			
	            // With "null", the contact lists and phone numbers stay as they were.
	            if( member.getString("CommunicationInfo").equals("null") )
	            {
	            	return false;
	            }
	            else
	            {
	            	comms = new JSONArray(member.getString("CommunicationInfo"));
	            	if (comms!=null)
	            	{
	        			// The three lists are parallel: index k in each describes the same
	        			// communication entry, so they are cleared and filled together.
	        			mem.emergencyContact_data.clear();
	        			mem.emergencyContact_channel.clear();
	        			mem.emergencyContact_type.clear();
	            		for (int k = 0; k < comms.length(); k++) 	            		
	            		{
	            			comm = new JSONObject(comms.getString(k));        			        			       			
	            			
	            			// Only "voice" entries set the home or work number, compared
	            			// case-insensitively. If several match, the last one wins, and an old
	            			// number is not cleared when no match is found.
	            			if (comm.getString("channel").equalsIgnoreCase("voice") )
	            			{
	            				if (comm.getString("type").equalsIgnoreCase("home"))
	            					mem.homeNumber=comm.getString("value");
	            				else 
	            					if (comm.getString("type").equalsIgnoreCase("work"))// set work number if found a work
	            						mem.workNumber=comm.getString("value");
	            			}
	            			
	            			// Every entry, whatever its channel, is added to all three lists in
	            			// the same order.
	            			mem.emergencyContact_data.add(comm.getString("value"));
	                    	mem.emergencyContact_channel.add(comm.getString("channel"));
	                    	mem.emergencyContact_type.add(comm.getString("type"));
	            		}
	            		return true;
	            	}
	            }	            
		    return false;
		   
		}
		
		/**
		 * function to retrieve physicianInfo data from json object
		 * @param member json object of a member	
		 * @throws JSONException 
		 */	
		private static void processPhysicalInfo(JSONObject member,FamilyMember mem) throws JSONException {
									
			JSONArray docs;
			JSONObject doc;
			
			//check if physician is present
	            if( member.getString("PhysicianInfo").equals("null") )
	            	return ;	            
	            else
	            {	            	
	            	docs = new JSONArray(member.getString("PhysicianInfo"));
	            	if (docs!=null)	            	
	            	{
	            		//remove older list
	        			mem.doc_content.clear();
	        			// doc_header and doc_content are parallel lists, one element per
	        			// physician, so both are cleared and appended together.
	        			mem.doc_header.clear();
	            		//parsing
	            		for (int d = 0;d < docs.length(); d++) 
	            		{
	            			doc = new JSONObject(docs.getString(d));                           
		                    String d_fname="", d_lname="", d_degree="";
		                    
		                    if(!doc.getString("firstName").equals(""))
		                    	d_fname  = doc.getString("firstName");
		                    if(!doc.getString("lastName").equals(""))
		                    	d_lname = doc.getString("lastName");		                    
		                    if(!doc.getString("suffix").equals(""))
		                    	d_degree = doc.getString("suffix");
		                    
		                    // The name is "last first", with the degree added after a comma; for
		                    // example, "Smith", "Anna", "MD" give "Smith Anna, MD".
		                    String doc_name = String.format("%s %s", d_lname, d_fname);
		                    
		                    if(!d_degree.equals(""))		                    	
		                    	doc_name = String.format("%s, %s", doc_name, d_degree); 
		                    
		                    mem.doc_header.add(doc_name);
		                    
		                    String doc_info = "";
		                    
		                    // Each non-empty field adds a line "<b>Label:</b> value<br>" in a
		                    // fixed order. Empty fields are left out.
		                    if(!doc.getString("hospitalAffiliation").equals(""))
		                    	doc_info = String.format("<b>Hospital Affiliation:</b> %s<br>", doc.getString("hospitalAffiliation") );
		                    if(!doc.getString("speciality").equals(""))
		                    	doc_info = String.format("%s<b>Speciality:</b> %s<br>", doc_info, doc.getString("speciality") );
		                    if(!doc.getString("email1").equals(""))
		                    	doc_info = String.format("%s<b>Email:</b> %s<br>", doc_info, doc.getString("email1") );
		                    if(!doc.getString("email2").equals(""))
		                    	doc_info = String.format("%s<b>Email:</b> %s<br>", doc_info, doc.getString("email2") );
		                    if(!doc.getString("phoneNumber1").equals(""))
		                    	doc_info = String.format("%s<b>Phone:</b> %s<br>", doc_info, doc.getString("phoneNumber1") );
		                    if(!doc.getString("phoneNumber2").equals(""))
		                    	doc_info = String.format("%s<b>Phone:</b> %s<br>", doc_info, doc.getString("phoneNumber2") );
		                    if(!doc.getString("street").equals(""))
		                    	doc_info = String.format("%s<b>Street:</b> %s<br>", doc_info, doc.getString("street") );
		                    if(!doc.getString("suite").equals(""))
		                    	doc_info = String.format("%s<b>Suite:</b> %s<br>", doc_info, doc.getString("suite") );
		                    if(!doc.getString("city").equals(""))
		                    	doc_info = String.format("%s<b>City:</b> %s<br>", doc_info, doc.getString("city") );
		                    if(!doc.getString("state").equals(""))
		                    	doc_info = String.format("%s<b>State:</b> %s<br>", doc_info, doc.getString("state") );
		                    if(!doc.getString("zip").equals(""))
		                    	doc_info = String.format("%s<b>Zip:</b> %s<br>", doc_info, doc.getString("zip") );

		                    // A physician with every field empty still gets an entry of "", which
		                    // keeps the two lists aligned.
		                    mem.doc_content.add(doc_info);
	            			}
	            		}
	            	}   
		}
		
}
