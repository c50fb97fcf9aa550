/*
 * Keeps per-device sync state in an ezprocsyn.xml file under the device's working directory, and
 * reads closure records from AlneroFES.Z.xml in that same directory. Build must run first. It
 * reads settings.xml for the server, upload flags, proxy and root path, creates the state file
 * with defaults if it is absent, and parses it into the DOM held in doc and the counter fields.
 * Each setter edits the matching child of the device element and calls Write to save the whole
 * document. RetrieveAlneroFESXML filters closures against those counters and orders them by id.
 */
package Alnero.Redirector;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class xml{

	/**
	 * Pattern used to parse and format last_post values, both in settings.xml and in the state
	 * file.
	 */
	String                      DateFormat = "yyyy-MM-dd HH:mm:ss";
	File                        fXmlFile = null;
	DocumentBuilderFactory      dbFactory = DocumentBuilderFactory.newInstance();
	Document                    doc = null;
	String                      test = null;
	/**
	 * Read from settings.xml. While it is "0", closures whose id is not above lastCreate are
	 * skipped.
	 */
	String                      upload = "0";
	String                      deviceRootPath = null;
	String                      url = "0";
	String 						proxyHost = null;
	int                         proxyPort = 0;
	ArrayList <closure>         closures = new ArrayList <closure>();
	/**
	 * Only closures with an id greater than this are collected into closures.
	 */
	int                         lastUpload = 0;
	int                         lastCreate = 0;
	int                         deviceUpload = 1;
	/**
	 * Lower bound for closure ids. Closures below it are ignored.
	 */
	int                         initZ = 0;
	int							RepeatPostAfter = 0;
	/**
	 * Build reads settings.xml before the state file, so a last_post in the state file overrides
	 * one from settings.
	 */
	Date                        lastPost = null;
	boolean                     SortFiles = false;
	int                         waitseconds = 10;
	boolean                     tmp_upload = false;
	String error = null;

	public ArrayList<String[]> MustUpload = new ArrayList<String[]>();
	/**
	 * Device element of doc, set by Build. Every setter walks its children, so Build must have
	 * succeeded before any setter is called.
	 */
	public Node ezprocsyn = null;
	public Node current = null;

	/**
	 * Set only when a partial upload matches the closure whose id equals lastCreate.
	 */
	public File lastDfile = null;

	public void Build(String DeviceSerial,int Current_Z,String DeviceRootPath){
		try{

			// A supplied root path wins. Otherwise deviceRootPath stays null and
			// RetrieveFromSettings resolves it from the DeviceList in settings.xml.
			if (DeviceRootPath !=null){
				deviceRootPath = DeviceRootPath;
				fXmlFile = new File(deviceRootPath+functions.GetOSeperator()+"ezprocsyn.xml");
			}
			RetrieveFromSettings(DeviceSerial);
			// no external DTDs or entities
			dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			dbFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// Error 31 is raised when neither the argument nor settings.xml produced a state file
			// path.
			if(fXmlFile == null){StartForm.DropError(31, DeviceSerial);}


			if (fXmlFile.exists()) { 
				if(!fXmlFile.canWrite()){fXmlFile.setWritable(true);}

			}else{ // Create File
				// A new file is seeded with the device serial, the starting Z and zeroed counters,
				// so the parse below always finds a device element.
				fXmlFile.createNewFile();
				if(!fXmlFile.canWrite()){fXmlFile.setWritable(true);}
				ArrayList <String>tmp = new ArrayList <String>();
				tmp.add("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
				tmp.add("<device id='"+DeviceSerial+"'>");				
				tmp.add("  <init_z>"+String.valueOf(Current_Z)+"</init_z>");
				tmp.add("  <last_uploaded>0</last_uploaded>");
				tmp.add("  <last_created>0</last_created>");
				tmp.add("  <device_upload>1</device_upload>");
				tmp.add("  <tmp_upload>0</tmp_upload>");
				tmp.add("  <repeat_post_after>0</repeat_post_after>");
				tmp.add("  <last_post>0001-01-01 00:00:00</last_post>");
				tmp.add("</device>");
				file.writeToFile(fXmlFile,tmp,false);
			}


			doc = dBuilder.parse(fXmlFile);
			//optional, but recommended
			doc.getDocumentElement().normalize();
			ezprocsyn    = doc.getElementsByTagName("device").item(0);
			Node    nNode;
			NodeList items      = ezprocsyn.getChildNodes();
			boolean createLastPost = true;
			boolean createRepeatPostAfter = true;
		
			// Integer.parseInt or the date parse throws on malformed text; the outer catch then
			// stops the loop, leaving later fields at their earlier values.
			for (int j = 0; j < items.getLength(); j++){
				nNode       = items.item(j);
				String nodename = nNode.getNodeName();
				if(nodename.equals("last_uploaded")){lastUpload = Integer.parseInt(nNode.getTextContent());}
				if(nodename.equals("device_upload")){deviceUpload = Integer.parseInt(nNode.getTextContent());}
				if(nodename.equals("last_created")){lastCreate = Integer.parseInt(nNode.getTextContent());}
				if(nodename.equals("init_z")){initZ = Integer.parseInt(nNode.getTextContent());}
				if (nodename.equals("last_post")){
					createLastPost = false;
					SimpleDateFormat format = new SimpleDateFormat(DateFormat);
					lastPost = format.parse(nNode.getTextContent());}
				if (nodename.equals("repeat_post_after")){
					createRepeatPostAfter = false;
					RepeatPostAfter = Integer.parseInt(nNode.getTextContent());}
			}
		
			// Files that lack last_post or repeat_post_after get them appended and saved, so
			// setLastPost and setRepeatPostAfter later find a node to update.
			if (createLastPost){
				Node node = doc.createElement("last_post");
				node.setTextContent("0001-01-01 00:00:00");
				ezprocsyn.appendChild(node);
				Write();
			}

			if (createRepeatPostAfter){
				Node node = doc.createElement("repeat_post_after");
				node.setTextContent("0");
				ezprocsyn.appendChild(node);
				Write();
			}

		}catch (Exception e) { error = e.toString();
			System.out.println(e); } 
	}
	/**
	 * Formats the date with DateFormat into the first last_post child and saves. If no such child
	 * exists, nothing changes.
	 */
	public void setLastPost(Date date){
		Node    nNode;
		NodeList items         = ezprocsyn.getChildNodes();
		for (int j = 0; j < items.getLength(); j++){ 
			nNode = items.item(j);
			String nodename = nNode.getNodeName();
			if (nodename.equals("last_post")){
				SimpleDateFormat format = new SimpleDateFormat(DateFormat);
				nNode.setTextContent(format.format(date));
				Write();
				return;
			}
		}
	}
	/**
	 * Stores the text as given without a numeric check; the next Build parses it with
	 * Integer.parseInt.
	 */
	public void setRepeatPostAfter(String Post){
		Node    nNode;
		NodeList items         = ezprocsyn.getChildNodes();
		for (int j = 0; j < items.getLength(); j++){ 
			nNode = items.item(j);
			String nodename = nNode.getNodeName();
			if (nodename.equals("repeat_post_after")){
				nNode.setTextContent(Post);
				Write();
				return;
			}
		}
	}


	/**
	 * Sets both counters in memory and in the last_uploaded and last_created elements. Write runs
	 * once for every child node visited, not just the matching ones.
	 */
	public void setLastUploaded(int last){
		//update on MEMORY
		lastUpload = last;
		lastCreate = last;
		//update on file...
		Node    nNode;

		NodeList items         = ezprocsyn.getChildNodes();

		for (int j = 0; j < items.getLength(); j++){ 
			nNode = items.item(j);
			String nodename = nNode.getNodeName();

			if (nodename.equals("last_uploaded")){
				nNode.setTextContent(Integer.toString(lastUpload));
			}
			if (nodename.equals("last_created")){     
				nNode.setTextContent(Integer.toString(lastCreate));
			}
			Write();
		}
	}


	/**
	 * Writes only last_uploaded to the file, but lastCreate in memory also changes, so memory and
	 * file can differ until last_created is written.
	 */
	public void setLastUploadedOnly(int last){
		//update on MEMORY
		lastUpload = last;
		lastCreate = last;
		//update on file...
		Node    nNode;

		NodeList items         = ezprocsyn.getChildNodes();

		for (int j = 0; j < items.getLength(); j++){ 
			nNode = items.item(j);
			String nodename = nNode.getNodeName();

			if (nodename.equals("last_uploaded")){
				nNode.setTextContent(Integer.toString(lastUpload));
				Write();
				return;
			}
		}
	}
	/**
	 * Has no early return, so every last_created child is updated, each followed by a save.
	 */
	public void setLastCreated(int last){
		//update on MEMORY
		lastCreate = last;
		//update on file...
		Node    nNode;

		NodeList items         = ezprocsyn.getChildNodes();

		for (int j = 0; j < items.getLength(); j++){ 
			nNode = items.item(j);
			String nodename = nNode.getNodeName();

			if (nodename.equals("last_created")){     
				nNode.setTextContent(Integer.toString(lastCreate));
				Write();
			}
		}
	}

	/**
	 * Serializes the whole doc with indentation over fXmlFile, replacing its content. Failures are
	 * stored in error and printed, not thrown.
	 */
	public void Write(){
		try{
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			DOMSource source = new DOMSource(doc);
			StreamResult result =  new StreamResult(fXmlFile);
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(source, result);
		}catch (Exception ex){ error = ex.toString();System.out.println(ex);}
	}

	/**
	 * Returns -2 if the closures file is missing, -1 on any parse or attribute failure, otherwise
	 * the size of closures after sorting. The local fXmlFile shadows the field.
	 */
	public int RetrieveAlneroFESXML(boolean PartialUpload){
		File fXmlFile = new File(deviceRootPath+functions.GetOSeperator()+"AlneroFES.Z.xml");
		if (!fXmlFile.exists()){return -2;}



		try {

			DocumentBuilderFactory dBuilderfac = DocumentBuilderFactory.newInstance();
			// no external DTDs or entities
			dBuilderfac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			dBuilderfac.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			DocumentBuilder dBuilder = dBuilderfac.newDocumentBuilder();
			Document docc = dBuilder.parse(fXmlFile);
			//optional, but recommended
			docc.getDocumentElement().normalize();
			Node    closuresnode = docc.getElementsByTagName("Closures").item(0);
			Node    nNode;
			NodeList items         = closuresnode.getChildNodes();
			int sz = items.getLength();
			for (int j = 0; j < sz; j++){
				nNode         = items.item(j);
				String name         = nNode.getNodeName();
				// A Closure element missing id, time, daily, total or date makes getNamedItem
				// return null; the resulting exception makes the method return -1.
				NamedNodeMap nodeAtribs = nNode.getAttributes();
				if (name.equals("Closure")){
					closure clos = new closure();
					clos.id         = Integer.parseInt(nodeAtribs.getNamedItem("id").getNodeValue());
					clos.time         = nodeAtribs.getNamedItem("time").getNodeValue();
					clos.dailySigns = Integer.parseInt(nodeAtribs.getNamedItem("daily").getNodeValue());
					clos.totalSigns = Integer.parseInt(nodeAtribs.getNamedItem("total").getNodeValue());
					clos.setDate(nodeAtribs.getNamedItem("date").getNodeValue(),deviceRootPath);
					clos.LocateCFile();

					// Example with initZ 5, upload "0", lastCreate 8 and lastUpload 8: id 4 fails
					// the first check, ids 7 and 8 fail the second, and id 9 is added.
					if (clos.id < initZ){continue;}
					if (upload.equals("0") && lastCreate >= clos.id){continue;}


					// When upload is "0", a closure with id equal to lastCreate has already been
					// skipped, so this branch only runs for other upload values.
					if (PartialUpload && lastCreate == clos.id){
						lastDfile = functions.LocateDtxt(clos.cFile.getParent(), lastCreate);
					}


					if (clos.id > lastUpload){
						closures.add(clos);
					}

				}
			}
			sortClosures();
		}catch (Exception ex){
			return -1;
		}
		return closures.size();
	}

	/**
	 * Rebuilds the list in id order from the lowest id upward and stops at the first missing id.
	 * With ids 3, 4 and 6, it keeps 3 and 4, reports 5 as missing and drops 6. When an id appears
	 * twice, only the first entry with that id is kept. Lists of zero or one entry are left as
	 * they are.
	 */
	private void sortClosures(){
		int counter = 0;
		int min = 999999;
		int max = 0;

		if (closures.size()>1){
			counter = min = getMinClosureId();
			max = getMaxClosureId();

			ArrayList<closure> newlist = new ArrayList<closure>();
			// The bound uses counter, which keeps the original minimum while min advances.
			for(int i=0;i<=max-counter;i++){
				closure temp = getClosureById(min);
				if (temp != null){
					newlist.add(temp);
					min++;
				}else{
					System.err.println("Missing Closure(Z) With ID: "+ String.valueOf(min));
					break;
				}
			}
			closures.clear();
			closures = newlist;
		}
	}

	private int getMinClosureId(){
		// Returns 999999 when the list is empty or no id is smaller.
		int min = 999999;
		for(int i=0; i < closures.size(); i++){
			if (min > closures.get(i).id){
				min = closures.get(i).id;
			}
		}
		return min;
	}
	private int getMaxClosureId(){
		int max = 0;
		for(int i=0; i < closures.size(); i++){
			if (max < closures.get(i).id){
				max = closures.get(i).id;
			}
		}
		return max;
	}
	private closure getClosureById(int id){
		for(int i=0; i < closures.size(); i++){
			if (closures.get(i).id == id){
				return closures.get(i);
			}
		}
		return null;
	}

	/**
	 * settings.xml is resolved against the process working directory. A missing file raises error
	 * 32 with its absolute path, and every field keeps its default.
	 */
	private void RetrieveFromSettings(String DeviceSerial){

		File settings = new File("settings.xml");
		if (!settings.exists()){StartForm.DropError(32, settings.getAbsolutePath());}

		else
		{
			try{
				DocumentBuilderFactory dBuilderfac = DocumentBuilderFactory.newInstance();
				// no external DTDs or entities
				dBuilderfac.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				dBuilderfac.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
				DocumentBuilder dBuilder = dBuilderfac.newDocumentBuilder();
				Document docc = dBuilder.parse(settings);
				//optional, but recommended
				docc.getDocumentElement().normalize();
				Node    settingsnode = docc.getElementsByTagName("settings").item(0);
				NodeList items         = settingsnode.getChildNodes();
				String default_work_path = "";
				for (int j = 0; j < items.getLength(); j++){
					Node nNode         = items.item(j);
					String nodename         = nNode.getNodeName();
					// The default WorkPath is only picked up if it appears before DeviceList among
					// the settings children, because both are handled in the same single pass.
					if (deviceRootPath == null && nodename.equals("WorkPath")){default_work_path =nNode.getTextContent();}

					if (nodename.equals("Ezprocsyn")){
						try{
							NodeList Childs = nNode.getChildNodes();
							for(int i=0; i<Childs.getLength(); i++){
								Node child = Childs.item(i);
								String nodeName = child.getNodeName();
								if (nodeName.equals("server")){url = Childs.item(i).getTextContent();}
								if (nodeName.equals("upload")){upload = Childs.item(i).getTextContent();}
								if (nodeName.equals("sortfiles")){
									// Only the exact text "1" turns the flag on; any other value
									// leaves it false.
									if (Childs.item(i).getTextContent().equals("1")){SortFiles = true;}
								}

								if (nodeName.equals("tmp_upload")){
									if (Childs.item(i).getTextContent().equals("1")){tmp_upload = true;}
								}



								if (nodeName.equals("last_post")){
									SimpleDateFormat format = new SimpleDateFormat(DateFormat);
									lastPost = format.parse(Childs.item(i).getTextContent());
								}
								
								if (nodeName.equals("proxyhost")){proxyHost = Childs.item(i).getTextContent();}
								// A non-numeric port is reported and proxyPort stays 0.
								if (nodeName.equals("proxyport")){
									try{
										proxyPort = Integer.parseInt(Childs.item(i).getTextContent());
									}catch(Exception e){
										System.err.println("WARNING: cannot convert proxyPort to integer from settings, disabling proxy setup");
									}
									
								}
								try{ if (nodeName.equals("waitseconds")){waitseconds = Integer.parseInt(Childs.item(i).getTextContent());}
								}catch(Exception ex){System.err.println("WARNING: waitseconds should be an integer, defaulting to 10");}
							} 
						}catch (Exception ex){
							System.err.println("WARNING: url or upload flag is missing in Devices Node in XML");
						}
					}


					if (deviceRootPath == null && nodename.equals("DeviceList")){
						try{
							// look up the WorkPath of the Device whose sn matches this serial
							NodeList Childs = nNode.getChildNodes();
							for(int i=0; i<Childs.getLength(); i++){
								Node child = Childs.item(i);
								String childname = child.getNodeName();
								if (childname.equals("Device")){
									// A Device without an sn attribute throws here, and the catch
									// below ends the DeviceList scan.
									if (child.getAttributes().getNamedItem("sn").getNodeValue().equals(DeviceSerial)){
										NodeList GrandChilds = child.getChildNodes();
										for(int f=0; f<GrandChilds.getLength(); f++){
											Node GrandChild = GrandChilds.item(f);
											if (GrandChild.getNodeName().equals("WorkPath")){
												// The root path becomes the device's WorkPath text,
												// the separator from functions.GetOSeperator, then
												// the serial. Only the first WorkPath child is used.
												deviceRootPath = GrandChild.getFirstChild().getNodeValue()+functions.GetOSeperator()+DeviceSerial;
												fXmlFile = new File(deviceRootPath+functions.GetOSeperator()+"ezprocsyn.xml");
												break;
											}
										}

										//set the path as the default one
										if (deviceRootPath == null){
											// With no WorkPath seen earlier, default_work_path is
											// empty, so the path starts with the separator
											// followed by the serial.
											deviceRootPath = default_work_path+functions.GetOSeperator()+DeviceSerial;
											fXmlFile = new File(deviceRootPath+functions.GetOSeperator()+"ezprocsyn.xml");
										}
									}
								}

							} 
						}catch (Exception ex){System.err.println("WARNING:  Devices Node Error in XML");}



					}
				}


			}catch (Exception ex){System.err.println(ex.getMessage());}
		}
	}

}
