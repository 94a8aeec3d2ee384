/*
 * Handles a DRM e-book flow: it parses an ACSM fulfillment document into a Media record saved in
 * the database, POSTs XML requests to license servers, sends signed notifications, fetches
 * activation and authentication certificates, and reads dates and loan values from license XML.
 * Streaming tag scans use the Android pull parser, and a DOM builder is used where nested elements
 * must be compared. All methods are static and share no mutable state. Server and parse failures
 * mostly surface as AdeptException, which carries a localized message and a numeric code.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Xml;

import com.brivavan.mobile.android.mediaconsole.Activity_SetupOverDrive;
import com.brivavan.mobile.android.mediaconsole.R;
import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.ContentType;
import com.brivavan.mobile.android.mediaconsole.framework.CreatorNugget;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.PartNugget;
import com.brivavan.mobile.android.mediaconsole.framework.RightsNugget;
import com.brivavan.mobile.android.mediaconsole.framework.SourceNugget;
import com.brivavan.mobile.android.mediaconsole.framework.UnsupportedFormatException;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.spongycastle.util.encoders.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;

public final class AcsmHelper {
	/**
	 * Both constants are fixed when the class loads, so a later change of the device's default
	 * locale is not seen by locale.
	 */
	protected static final String platformName = String.format("Android v%s", Build.VERSION.RELEASE);
	protected static final String locale = Locale.getDefault().toString();
	
	/**
	 * Maps a server error text to a localized dialog by substring match, testing the four codes in
	 * the order shown so the first hit wins. It returns null and shows nothing when none is
	 * present, so callers must handle that case themselves.
	 */
	public static Dialog createErrorDialog(Activity parent, String error, final Handler handler, final Runnable unlock) {
		Dialog d = null;

		String instructions = parent.getString(R.string.dlg_error_instructions);

		String match = null;
		boolean matched = false;
		
		if (error.contains("E_AUTH_FAIL")) {
			match = parent.getString(R.string.err_authorization_fail_different_device);
			matched = true;
		} else if (error.contains("E_ADEPT_REQUEST_EXPIRED")) {
			match = parent.getString(R.string.err_activation_expired);
			matched = true;
		} else if (error.contains("E_LIC_ALREADY_FULFILLED_BY_ANOTHER_USER")) {
			match = parent.getString(R.string.err_fulfilled_by_another_user);
			matched = true;
		} else if (error.contains("E_ACT_TOO_MANY_ACTIVATIONS")) {
			match = parent.getString(R.string.err_too_many_activations);
			matched = true;
		}
		
		if (matched) {
			String msg = match;
			
			// The setup screen gets the bare message; every other activity also gets the general
			// instructions after a blank line.
			if (!parent.getClass().equals(Activity_SetupOverDrive.class)) {
				msg = String.format("%s\n\n%s", match, instructions);
			}
			
			d = OmcDialogs.showConfirmRunnable(parent, msg, handler, unlock);
		}

		return d;
	}
	
	/**
	 * Builds and saves a Media record from ACSM XML. Defaults are set first, tags are read in one
	 * pass, and then paths, license dates, hash and source are derived before the record is saved.
	 * It throws AdeptException for an expired ACSM, UnsupportedFormatException for PDF content,
	 * and a plain Exception when no resource id is found.
	 */
	public static Media parseAcsmMedia(Context context, String deviceId, String title, AccountCredentials account, String acsmXml, MediaDatabase db, String mediaFolder, String bannerDirectory) throws Exception {
		Media media = new Media();

		media.acquiredDate = new Date();
		
		media.format = ContentFormat.AdobeEPUB;
		media.type = ContentType.eBook;
		media.source = new SourceNugget();
		
		// Rights start at fixed defaults, and the whole rights object is later passed to the hash
		// computation, so these values feed into it.
		media.rights = new RightsNugget();
		media.rights.print = 0;
		media.rights.selection = 0;
		media.rights.highlight = 0;
		media.rights.music = 0;
		media.rights.streaming = 0;
		media.rights.licenseStart = "";
		media.rights.licenseEnd = "";
		media.rights.vcLimited = 1;
		media.rights.vaLimitless = -1;
		media.rights.ecLimited = 1;
		media.rights.eaLimitless = 0;
		media.rights.pcLimited = 0;
		media.rights.paLimitless = 0;
		media.rights.status = "";
		media.parts = new ArrayList<PartNugget>();
		media.creators = new ArrayList<CreatorNugget>();
		media.transactionId = "";

		try {
			String transact = null;
			
			InputStream inputStream = new ByteArrayInputStream(acsmXml.getBytes("UTF-8"));

			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(inputStream, null);
			
			// Only START_TAG events are acted on; nextText moves past the element's text, so each
			// matched tag is consumed before the next event.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG: {
					String tag = parser.getName();
					
					if (tag != null) {
						if (tag.equalsIgnoreCase("expiration")) {
							Date exp = DateParser.tryParse(parser.nextText());
							
							// An expiration equal to the current moment already counts as expired;
							// an unparseable value gives null and is ignored.
							if (exp != null && exp.getTime() <= System.currentTimeMillis()) {
								ErrorLogger.log(String.format("ACSM exp date: %s.", DateParser.format(exp)));
								
								throw new AdeptException(context.getString(R.string.err_activation_expired), 2024);
							}
						}
						
						if (tag.equalsIgnoreCase("transaction")) {
							transact = parser.nextText();
						}

						if (tag.equalsIgnoreCase("format")) {
							String format = parser.nextText().toLowerCase(Locale.US);

							// Any format value containing pdf aborts the whole import, because
							// rejectPdf always throws.
							if (format.contains("pdf")) {
								rejectPdf(context, media.odmId, media.title);
							}
						}

						// The title fallback to odmId works only when resource comes before title
						// in the document; otherwise odmId is still null at that point.
						if (tag.equalsIgnoreCase("resource")) {
							media.odmId = parser.nextText();
						} else if (tag.equalsIgnoreCase("title")) {
							media.title = parser.nextText();

							if (media.title == null || media.title.length() == 0) {
								media.title = media.odmId;
							}

							media.subTitle = "";
							// mediaKey later names the cache folder and the image files, so all of
							// them depend on the title read here.
							media.mediaKey = MediaFiles.buildSortTitle(media.title, media.subTitle);
						} else if (tag.equalsIgnoreCase("creator")) {
							CreatorNugget creator = new CreatorNugget();

							creator.name = parser.nextText();
							creator.role = context.getString(R.string.author);
							creator.fileAs = creator.name;

							media.creators.add(creator);
						} else if (tag.equalsIgnoreCase("publisher")) {
							media.publisher = parser.nextText();
						} else if (tag.equalsIgnoreCase("src")) {
							// Each src becomes a part, but only the first part gets a file name
							// and number after the loop. A .pdf anywhere in the URL, in any letter
							// case, rejects the import.
							PartNugget part = new PartNugget();

							String src = parser.nextText();

							if (src.toLowerCase(Locale.US).contains(".pdf")) {
								rejectPdf(context, media.odmId, media.title);
							}

							part.message = context.getString(R.string.msg_partdownloadfailed);
							part.url = src;

							media.parts.add(part);
						} else if (tag.equalsIgnoreCase("description")) {
							media.description = parser.nextText();
						} else if (tag.equalsIgnoreCase("thumbnailURL")) {
							media.thumbnailUrl = parser.nextText();
						} else if (tag.equalsIgnoreCase("operatorURL")) {
							String soapUrl = parser.nextText();

							// An operator URL containing contentreserve fills in a fixed source,
							// but a transaction tag later replaces media.source entirely.
							if (soapUrl.contains("contentreserve")) {
								media.source.name = "SampleVendor";
								media.source.description = "SampleVendor, Inc.";
								media.source.websiteUrl = "https:\\www.samplevendor.example";
								media.source.nameId = "";
							}
						}
					}

					break;
				}

				default:
					break;
				}
			}
			// Without a resource id the record cannot be keyed, so the raw XML is logged and
			// parsing fails.
			if (media.odmId == null || media.odmId.length() == 0) {
				ErrorLogger.log(acsmXml);
				
				throw new Exception(context.getString(R.string.err_acsm_parsing_failed));
			}

			media.mediaPath = db.getMediaPath(media.odmId);

			// A stored path is reused only if it is non-empty and still exists on disk; otherwise
			// a new cache folder is made from mediaKey.
			if (media.mediaPath.length() == 0 || !(new File(media.mediaPath)).exists()) {
				media.mediaPath = RightsHelper.createCacheDir(context, mediaFolder, media.mediaKey);
			}

			media.imageFileName = String.format("%s.jpg", RightsHelper.sanitizeFileName(media.mediaKey));
			media.thumbnailFileName = String.format("%s_thumb.jpg", RightsHelper.sanitizeFileName(media.mediaKey));

			if (media.thumbnailUrl != null) {
				// Derives the small thumbnail URL by swapping the size markers, so a URL ending in
				// Img200.jpg ends in Img100.jpg. URLs without either marker stay unchanged.
				media.smallThumbnailUrl = media.thumbnailUrl.replace("ImageType-200", "ImageType-100").replace("Img200.jpg", "Img100.jpg");
			}

			if (media.parts.size() > 0) {
				PartNugget part = media.parts.get(0);

				// The sanitized title plus -Part01.epub is appended directly to mediaPath, with no
				// separator added here.
				part.fileName = String.format("%s-Part01.epub", RightsHelper.sanitizeFileName(media.title));
				part.fullPath = media.mediaPath + part.fileName;
				part.message = context.getString(R.string.msg_partdownloadfailed);
				part.number = 1;
			}
			
			// The fulfillment step returns the date stored as the rights expiration. The hash is
			// computed after this line so that the rights object passed to it already holds that
			// date.
			Date currentDate = LicenseDates.fulfill(context, deviceId, acsmXml, account, media, db, title);
			
			media.rights.expirationDate = currentDate;
			media.rights.hash = RightsHelper.computeNuggetHash(RightsHelper.hashKey(media.odmId), media.rights, media.format);
			
			// The transaction id and source come from the transaction text only when that tag was
			// present. Otherwise the source set from operatorURL, or the empty default, is kept.
			if (transact != null) {
				media.rights.transactionId = extractIdFromName(transact);
				
				media.source = SourceLookup.fromTransaction(transact);
			}
			
			// The banner path is derived from whichever source was kept above, and the banner is
			// downloaded before the record is saved.
			media.source.bannerPath = MediaHashes.buildSourcePath(media.source, bannerDirectory);
			
			MediaFiles.downloadFile(media.source.bannerUrl, media.source.bannerPath, false);
			
			db.saveMedia(media);
		} catch (Exception e) {
			throw e;
		}
		
		return media;
	}
	
	/**
	 * The leading dot hides the folder in most file listings; it sits under the app's private
	 * files directory.
	 */
	public static File getDataDirectory(Context context) {
		return new File(context.getFilesDir().getAbsolutePath(), ".adobe-digital-editions");
	}
	
	/**
	 * POSTs an XML body and, for a 2xx status, returns the response stream, which the caller must
	 * close; the connection is not disconnected here. Any other status has its error body read and
	 * logged, then throws AdeptException with the body as the message and the HTTP status as the
	 * code.
	 */
	public static InputStream postRequest(URL url, byte[] xmlbody) throws Exception {
		InputStream inputStream = null;
		
		DataOutputStream dos = null;
		
		try {
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	    	
			conn.setConnectTimeout(10000);
	    	conn.setDoInput(true);
	    	conn.setDoOutput(true);
	    	conn.setUseCaches(false);

	    	conn.setRequestMethod("POST");
	    	conn.setRequestProperty("Content-Type", "application/vnd.adobe.adept+xml");
	    	
	    	dos = new DataOutputStream(conn.getOutputStream());
	    	
	    	dos.write(xmlbody, 0, xmlbody.length);
	        
	    	int rc = conn.getResponseCode();
	    	
	    	// Integer division groups statuses by hundreds: 204 gives 2 and passes, while 302
	    	// gives 3 and 404 gives 4, and both are treated as errors.
	    	if ((rc / 100) != 2) {
    		    InputStream err = null;
	    		
	    		String response = "";
	    		
	    		try {
	    		    err = conn.getErrorStream();
	    		    
	    		    if (err != null) {
	    		        StringBuilder sb = new StringBuilder();
	    		        
		    		    byte[] buffer = new byte[1024];
		    		    
		    		    // Copies the error body in 1024-byte chunks, decoding each chunk with the
		    		    // platform default charset.
		    		    for (int count = 0; (count = err.read(buffer)) != -1; ) {
		    		        sb.append(new String(buffer, 0, count));
		    		    }
		    		    
		    		    response = sb.toString();
	    		    }
	    		} catch (Exception e) {
	    		    response = "";
	    		}
	    		
	    		ErrorLogger.logHttpError(rc, url.toExternalForm(), response);
	    		
	    		throw new AdeptException(response, rc);
	    	}

	    	inputStream = conn.getInputStream();
		} finally {
			// Only the request stream is closed here; the returned response stream stays open for
			// the caller.
			StreamUtil.closeQuietly(dos);
		}

    	return inputStream;
	}
	
    /**
     * Returns the first space-separated word of the data element's text, so <r><data>abc
     * def</data></r> gives abc. Any parse or lookup failure returns the input string unchanged.
     * getBytes here uses the platform default charset.
     */
    public static String parseDataValue(String xml) {
    	String value = xml;
    	
    	InputStream inputStream = null;
    	
        try {
        	inputStream = new ByteArrayInputStream(xml.getBytes());
        	
        	Document doc = XmlUtil.parseDocument(inputStream, true, true, true);

            value = XmlUtil.getElementText(doc.getDocumentElement(), "data");
            value = value.split(" ")[0];
        } catch (Exception e) {
            value = xml;
        } finally {
        	StreamUtil.closeQuietly(inputStream);
        }
        
        return value;
    }
	
	/**
	 * Returns the certificate from the last certificate element in the stream, or null if there is
	 * none; parse errors reach the caller.
	 */
	private static X509Certificate parseCertificate(InputStream inputStream) throws Exception {
		X509Certificate cert = null;
		
		XmlPullParser parser = Xml.newPullParser();

		try {
			parser.setInput(inputStream, null);
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
					case XmlPullParser.START_TAG: {
						if (parser.getName().equalsIgnoreCase("certificate")) {
							String value = parser.nextText();

							cert = AesCrypto.parseCertificate(value);
						}
					}

					default:
						break;
				}
			}
		}
		catch (Exception e) {
			throw e;
		}

		return cert;
	}
	
	/**
	 * Finds the latest until date under every element named parentNode and returns null when there
	 * is none. Any parse failure is logged and rethrown as AdeptException with code 2020.
	 */
	public static Date getLatestUntilDate(Context context, String xml, String parentNode) throws AdeptException {
		InputStream inputStream = null;
		
		try {
			Date maxDate = null;
			
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// Coalescing merges CDATA into the adjacent text, so the date text arrives as one
			// node.
			docFactory.setCoalescing(true);
			DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
			Document document = docBuilder.parse(inputStream);
			document.getDocumentElement().normalize();

			NodeList parentNL = document.getElementsByTagName(parentNode);
			for (int p = 0; p < parentNL.getLength(); p++) {
				Element outer = (Element)parentNL.item(p);

				NodeList childNL = outer.getElementsByTagName("until");
				for (int c = 0; c < childNL.getLength(); c++) {
					String dateTxt = null;

					Node untilNode = childNL.item(c);

					// In DOM an element's own node value is always null, so the text is in fact
					// read from its first child.
					dateTxt = untilNode.getNodeValue();

					if (dateTxt == null) {
						Node node = untilNode.getFirstChild();
						dateTxt = node.getNodeValue();
					}

					Date next = DateParser.parse(dateTxt);

					// The >= test lets an equal date replace the current maximum. With dates A < B
					// = C, the last match is C's element; this choice matters for the loan value
					// read in getLatestLoanValue.
					if (maxDate == null || next.compareTo(maxDate) >= 0) {
						maxDate = next;
					}
				}
			}
			
			return maxDate;
		} catch (Exception e) {
			ErrorLogger.log(2020, e);
			
			throw new AdeptException(context.getString(R.string.err_origin_signature_failure), 2020);
		} finally {
			StreamUtil.closeQuietly(inputStream);
		}
	}
	
	/**
	 * For each notify block in the XML, it builds a notification with the user, the device, a
	 * fresh expiration and nonce, and the block's body. It signs the notification with the
	 * account's private key and POSTs it to the block's notifyURL. Blocks are sent in order, and
	 * the first failure is logged with code 2025 and stops the rest.
	 */
	public static void sendNotifications(AccountCredentials account, String device, String xml) throws Exception {
		InputStream inputStream = null;
		InputStream urlIs = null;
		
		try {
			int notifyStartIdx = xml.indexOf("<notify");
			int notifyEndIdx = xml.indexOf("</notify>");
			
			while (notifyStartIdx != -1 && notifyEndIdx != -1) {
			    // The substring runs from the opening tag up to, but not including, </notify>,
			    // which is enough for the two tag lookups below.
			    String notifyXml = xml.substring(notifyStartIdx, notifyEndIdx);
			    
			    String notifyUrl = XmlUtil.getTagValue(notifyXml, "notifyURL");
			    String notifyBody = XmlUtil.getTagContent(notifyXml, "body");
			    
			    try {
			        StringBuilder postBuilder = new StringBuilder();
					
			        postBuilder.append("<?xml version=\"1.0\"?>");
			        postBuilder.append(String.format("<notification xmlns=\"%s\">", "http://ns.adobe.com/adept"));
			        postBuilder.append(String.format("<user>%s</user>", account.user));
			        postBuilder.append(String.format("<device>%s</device>", device));
			        postBuilder.append(String.format("<expiration>%s</expiration>", NonceGenerator.createExpiration()));
			        postBuilder.append(String.format("<nonce>%s</nonce>", NonceGenerator.createNonce()));
			        postBuilder.append(notifyBody);
			        // The ||| marker holds the signature slot while the digest is taken from the
			        // parsed unsigned document; the sent text has it replaced by the real
			        // signature.
			        postBuilder.append(String.format("<signature>%s</signature>", "|||"));
			        postBuilder.append("</notification>");

				    inputStream = new ByteArrayInputStream(postBuilder.toString().getBytes("UTF-8"));
					
				    Document doc = XmlUtil.parseDocument(inputStream, true, true, true);

					Element e = doc.getDocumentElement();

					byte[] encryptedData = (byte[]) AesCrypto.digest(e);

					PrivateKey privKey = (PrivateKey)account.privateKey;
					
					String sig = AesCrypto.sign(encryptedData, privKey);
						
					URL url = new URL(notifyUrl);
						
					String postBody = postBuilder.toString();
					postBody = postBody.replace("|||", sig);
					
					urlIs = postRequest(url, postBody.getBytes("UTF-8"));
			    } catch (Exception e) {
			        ErrorLogger.log(2025, e);
			        
			        throw e;
			    }

				// Streams are closed after each notification, so a long list does not keep earlier
				// responses open; the finally block covers the exception path.
				StreamUtil.closeQuietly(inputStream);
				StreamUtil.closeQuietly(urlIs);
				
				// The next search starts at the current block's end. If no later opening tag is
				// found, the end is set to -1 and the loop stops.
				notifyStartIdx = xml.indexOf("<notify", notifyEndIdx);
				
				if (notifyStartIdx >= 0) {
				    notifyEndIdx = xml.indexOf("</notify>", notifyStartIdx);
				} else {
				    notifyEndIdx = -1;
				}
			}
		} finally {
			StreamUtil.closeQuietly(inputStream);
			StreamUtil.closeQuietly(urlIs);
		}
	}
	
	/**
	 * The file name is fixed, so every caller shares this one path under the app's files
	 * directory.
	 */
	public static String getTempAcsmPath(Context context) {
		File dir = context.getApplicationContext().getFilesDir();
		return dir.getAbsolutePath() + "/temp.acsm";
	}
    
	/**
	 * Scans the same way as getLatestUntilDate, but returns the text of the first loan element
	 * inside the parent whose until date was the latest so far. It returns null when no until
	 * element exists or when that loan element has no children. A parent with no loan element
	 * makes item(0) null, and the call then fails as AdeptException with code 2022.
	 */
	public static String getLatestLoanValue(Context context, String xml, String parentNode) throws AdeptException {
		InputStream inputStream = null;
		
		try {
            Date maxDate = null;
            
            String loanValue = null;
            
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            docFactory.setCoalescing(true);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document document = docBuilder.parse(inputStream);
            document.getDocumentElement().normalize();
            
            NodeList parentNL = document.getElementsByTagName(parentNode);
            for (int p = 0; p < parentNL.getLength(); p++) {
                Element outer = (Element)parentNL.item(p);
                
                NodeList childNL = outer.getElementsByTagName("until");
                for (int c = 0; c < childNL.getLength(); c++) {
                    String dateTxt = null;
                    
                    Node untilNode = childNL.item(c);

                    dateTxt = untilNode.getNodeValue();
                    
                    if (dateTxt == null) {
                        Node node = untilNode.getFirstChild();
                        dateTxt = node.getNodeValue();
                    }
                    
                    Date next = DateParser.parse(dateTxt);

                    if (maxDate == null || next.compareTo(maxDate) >= 0) {
                    	// e2 is the same parent element as outer, so the loan is taken from the
                    	// parent that holds this until date.
                    	Element e2 = (Element)parentNL.item(p);
                        NodeList l2 = e2.getElementsByTagName("loan");
                        Node node = l2.item(0);
                        
                        if (node.hasChildNodes()) {
                            NodeList childNodes = node.getChildNodes();
                            loanValue = childNodes.item(0).getNodeValue();
                        }
                        
                        maxDate = next;
                    }
                }
            }
            
            return loanValue;
		} catch (Exception e) {
			ErrorLogger.log(2022, e);
			
			throw new AdeptException(context.getString(R.string.err_origin_signature_failure), 2022);
		} finally {
			StreamUtil.closeQuietly(inputStream);
		}
    }

	/**
	 * Pulls single fields from the rights XML by tag name, without checking the structure;
	 * encryptedKey is Base64-decoded into raw bytes.
	 */
	public static EncryptedLicense parseRightsXml(String rightsXml) {
		EncryptedLicense result = new EncryptedLicense();
		
		String encryptedKeyText = XmlUtil.getTagValue(rightsXml, "encryptedKey");
		
		result.encryptedKey = Base64.decode(encryptedKeyText);

		result.user = XmlUtil.getTagValue(rightsXml, "user");
		result.operatorUrl = XmlUtil.getTagValue(rightsXml, "operatorURL");
		result.permissions = XmlUtil.getTagValue(rightsXml, "permissions");
		result.resource = XmlUtil.getTagValue(rightsXml, "resource");
		
		return result;
	}
	
	/**
	 * Fills authUrl, userInfoUrl and the activation certificate from the matching tags. Absent
	 * tags leave their fields unset, and errors reach the caller.
	 */
	private static ActivationInfo parseActivationInfo(InputStream inputStream) throws Exception {
		ActivationInfo info = new ActivationInfo();
		
		XmlPullParser parser = Xml.newPullParser();
		
		try {
			parser.setInput(inputStream, null);
			
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				switch (event) {
				case XmlPullParser.START_TAG: {
					String tag = parser.getName();
					
					if (tag.equalsIgnoreCase("authURL")) {
						info.authUrl = parser.nextText();
					} else if (tag.equalsIgnoreCase("userInfoUrl")) {
						info.userInfoUrl = parser.nextText();
					} else if (tag.equalsIgnoreCase("certificate")) {
						String value = parser.nextText();
						
						info.activationCertificate = AesCrypto.parseCertificate(value);
					}
				}
				
				// Reached by fall-through from START_TAG as well; it only breaks, so no event is
				// handled twice.
				default:
					break;
				}
			}
		} catch (Exception e) {
			throw e;
		}
		
		return info;
	}
	
	/**
	 * Returns the text between the first ~ and the first _, so abc~123_x gives 123. With no ~ the
	 * start is 0, so abc_x gives abc. With no _, or with _ before ~, substring throws and null is
	 * returned.
	 */
	private static String extractIdFromName(String idName) {
		String id = null;
		
		if (idName != null) {
			try {
				int startIdx = idName.indexOf("~");
				int endIdx = idName.indexOf("_");
				
				id = idName.substring(startIdx + 1, endIdx);
			} catch (Throwable t) {
				id = null;
			}
		}
		
		return id;
	}

	/**
	 * Returns the stored activation info when it already holds an activation certificate;
	 * otherwise it queries two service-info endpoints in turn. The first response replaces info
	 * completely, and the second only adds the authentication certificate. Each step fails with
	 * its own AdeptException code, 2001 or 2002, and the fetched result is not stored by this
	 * method.
	 */
	public static ActivationInfo fetchActivationInfo(Context context) throws AdeptException {
		ActivationInfo info = new ActivationInfo();

		info = ActivationStore.loadActivationInfo(context);
		
		if (info.activationCertificate != null) {
			return info;
		}
		
		InputStream inputStream = null;
		HttpURLConnection conn = null;
		
		try {
			URL url = new URL(String.format("%s/%s", UrlBuilder.getActivationUrl(context), "ActivationServiceInfo"));

			conn = (HttpURLConnection)url.openConnection();

			conn.setConnectTimeout(10000);
			
			conn.connect();

			inputStream = conn.getInputStream();
			
			info = parseActivationInfo(inputStream);
		} catch (Exception e) {
			ErrorLogger.log(2001, e);
			
			throw new AdeptException(context.getString(R.string.err_cannotfetchactivationinfo), 2001);
		} finally {
			if(conn != null)
				conn.disconnect();

			StreamUtil.closeQuietly(inputStream);
		}
		
		try {
			URL url = new URL(String.format("%s/%s", UrlBuilder.getActivationUrl(context), "AuthenticationServiceInfo"));

			conn = (HttpURLConnection)url.openConnection();
			
			conn.setConnectTimeout(10000);
			
			conn.connect();

			inputStream = conn.getInputStream();

			info.authenticationCertificate = parseCertificate(inputStream);
		} catch (Exception e) {
			ErrorLogger.log(2002, e);
			
			throw new AdeptException(context.getString(R.string.err_failed_fetching_authentication_service_info), 2002);
		} finally {
			if(conn != null)
				conn.disconnect();

			StreamUtil.closeQuietly(inputStream);
		}
		return info;
	}

	/**
	 * Always throws, naming PDF as unsupported for the eBook type; during ACSM parsing mediaId and
	 * title may still be null when it is called.
	 */
	public static void rejectPdf(Context context, String mediaId, String title) throws UnsupportedFormatException {
		throw new UnsupportedFormatException(
				String.format(context.getResources().getString(R.string.err_unsupported_format), "PDF", ContentType.eBook.name()),
				mediaId, title, String.format("%s %s", "PDF", ContentType.eBook.name()));
	}
	
	/**
	 * Always throws a plain Exception carrying the localized device error message.
	 */
	public static void throwUnavailable(Context context) throws Exception {
		throw new Exception(context.getResources().getString(R.string.err_selected_devicea_exception));
	}
}
