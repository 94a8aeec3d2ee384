/*
 * Verifies media rights, fetches license text from a remote server, and encrypts stored account
 * records. fetchLicense checks the format and compares a hash recomputed from the rights fields
 * (computeNuggetHash over hashKey of the media id) with the stored one, then
 * fetchLicenseFromServer requests the license with a signed query, validates the XML and pings a
 * notify address. encryptRecord and decryptRecord join account fields with "||" and pass them
 * through encryptContent and decryptLicense, keyed by deriveKey from the package name. Every hash
 * here goes through one path: sha1HexUtf16Swapped hashes UTF-16LE bytes, and hexToBase64 turns the
 * hex digest into Base64. The static appName and osVersion feed URLs, hashes, keys and the
 * User-Agent.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Base64;

import com.brivavan.mobile.android.mediaconsole.R;
import com.brivavan.mobile.android.mediaconsole.framework.ContentFormat;
import com.brivavan.mobile.android.mediaconsole.framework.Media;
import com.brivavan.mobile.android.mediaconsole.framework.MediaConsoleException;
import com.brivavan.mobile.android.mediaconsole.framework.RightsNugget;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public final class RightsHelper {
	/**
	 * Used as the User-Agent, and its reversed upper-case form feeds getAppKey, the request Hash
	 * and deriveKey, so changing it changes every derived hash and key.
	 */
	public static String appName = "OverDrive Media Console";
	public static String osVersion = String.format("%s.0.0.0", android.os.Build.VERSION.SDK_INT);
	public static String platformName = "Android";

	public static String getAppKey() {
		return reverseUpperName(appName);
	}

	/**
	 * Falls back to "1.0.0" when the package manager cannot find this package.
	 */
	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			return "1.0.0";
		}
	}

	/**
	 * Checks run in order: only MP3 is accepted, an empty acquisition URL means no license is
	 * needed and returns "" with no network call, an empty stored hash is a missing-nugget error,
	 * and a hash mismatch is rejected before any request.
	 */
	public static String fetchLicense(Context context, Media media, String clientId) throws Exception {
		if (media.format != ContentFormat.MP3) {
			throw new MediaConsoleException((context.getResources().getString(R.string.PlaybackErrors_invalid_format)));
		}
		if (media.rights.licenseAcquisitionUrl.equals("")) {
			return "";
		}
		if (media.rights.hash.equals("")) {
			throw new MediaConsoleException((context.getResources().getString(R.string.PlaybackErrors_no_nugget)));
		}
		// Recomputing the hash from the rights fields means a change to any counted field or the
		// expiry makes this comparison fail.
		if (computeNuggetHash(hashKey(media.odmId), media.rights, media.format).compareTo(media.rights.hash) != 0) {
			throw new MediaConsoleException((context.getResources().getString(R.string.PlaybackErrors_hash_check)));
		}
		return fetchLicenseFromServer(context, media, clientId, getAppVersion(context));
	}

	private static String fetchLicenseFromServer(Context context, Media media, String clientId, String appVersion) throws Exception {
		HttpURLConnection urlConnection = null;
		InputStream in = null;

		try {
			// Reversed upper-case app name, used only as the last field of the hashed string
			// below.
			String urlString = reverseUpperName(appName);
			try {
				StringBuilder appendedSb = new StringBuilder();
				appendedSb.append(clientId).append("|").append(appVersion).append("|").append(osVersion).append("|").append(urlString);
				String strHash = hexToBase64(appendedSb.toString());
				StringBuilder urlBuilder = new StringBuilder();
				// The query values are appended as they are, with no URL encoding.
				urlBuilder.append(media.rights.licenseAcquisitionUrl);
				urlBuilder.append("?").append("MediaID").append("=").append(media.odmId);
				urlBuilder.append("&").append("ClientID").append("=").append(clientId);
				urlBuilder.append("&").append("OMC").append("=").append(appVersion);
				urlBuilder.append("&").append("OS").append("=").append(osVersion);
				urlBuilder.append("&").append("Hash").append("=").append(strHash);
				URL url = new URL(urlBuilder.toString());
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestProperty("User-Agent", appName);
				String result = "";
				// Integer division accepts any 2xx status, e.g. 204 / 100 == 2.
				if (urlConnection.getResponseCode() / 100 == 2) {
					in = urlConnection.getInputStream();
					if (in != null) {
						int countBytes;
						// Reads in 256-byte chunks and decodes each chunk with the platform
						// default charset.
						byte[] bytes = new byte[256];
						StringBuffer buffer = new StringBuffer();
						while (true) {
							countBytes = in.read(bytes);
							if (-1 == countBytes) {
								break;
							}
							buffer.append(new String(bytes, 0, countBytes));
						}
						result = buffer.toString();
					}
					// An empty or unparsable body, or one without exactly one License element,
					// ends in a bad-response error carrying the body; the notify ping only runs
					// once the license is valid.
					if (!isValidLicenseXml(context, result).booleanValue()) {
						throw new MediaConsoleException(String.format("%s: %s", new Object[]{context.getString(R.string.PlaybackErrors_bad_response), result}));
					} else if (media.rights != null && media.rights.notifyUrl != null && media.rights.notifyUrl.length() > 0) {
						HttpURLConnection urlConn = null;

						try {
							String urlStr = media.rights.notifyUrl;
							URL u = new URL(urlStr);
							urlConn = (HttpURLConnection) u.openConnection();

							// cap the read/connect wait times at 5 seconds
							urlConn.setConnectTimeout(5000);
							urlConn.setReadTimeout(5000);

							// any response other than 200 is only logged
							int responseCode = urlConn.getResponseCode();
							if (responseCode != 200) {
								ErrorLogger.log(1096, new Exception(String.valueOf(responseCode)));
							}

						} catch (Exception e) {
							// just log...no user feedback
							ErrorLogger.log(1096, e);
						} finally {
							ServiceBinder.disconnect(urlConn);
						}
					}
					return result;
				}
				// Non-2xx path: the error body becomes the exception detail.
				String errorMsg = "";
				InputStream error = null;
				try {
					error = urlConnection.getErrorStream();

					if (error != null) {
						StringBuilder builder = new StringBuilder();
						byte[] buffer = new byte[1024];
						int count;
						while ((count = error.read(buffer)) != -1) {
							builder.append(new String(buffer, 0, count));
						}
						errorMsg = builder.toString();

						// When the body holds both tags, the detail is reduced to "message
						// (code)"; otherwise the raw body is kept.
						if (errorMsg.contains("<ErrorCode>") && errorMsg.contains("<ErrorMessage>")) {
							errorMsg = String.format("%s (%s)",
									new Object[]{XmlUtil.getTagValue(errorMsg, "ErrorMessage"), XmlUtil.getTagValue(errorMsg, "ErrorCode")});
						}
					}
				} catch (Exception e) {
				} finally {
					StreamUtil.closeQuietly(error);
				}
				// The message puts the status first, e.g. "404. " followed by the detail.
				throw new MediaConsoleException(String.format("%s. %s", new Object[]{Integer.valueOf(urlConnection.getResponseCode()), errorMsg}));
			} catch (UnknownHostException e) {
				throw e;
			} catch (Exception e2) {
				throw e2;
			}
		} finally {
			// Closes only the success stream; a failure while closing is swallowed so it cannot
			// hide the result or the earlier exception.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e3) {
				}
			}
		}
	}

	/**
	 * Tries parent/name/, then parent/name 1/, parent/name 2/ and so on, returning the first
	 * folder it creates, with a trailing slash. E.g. if "/c/Book/" exists, "/c/Book 1/" is made.
	 */
	public static String createCacheDir(Context context, String parentFolder, String newFolderName) {
		String folderName = sanitizeFileName(newFolderName);
		int num = 0;
		String newFolder;
		// append a counter until a folder name is found that does not exist yet
		do {
			String numString;
			if (num > 0) {
				numString = String.format(" %s", new Object[]{Integer.valueOf(num)});
			} else {
				numString = "";
			}
			newFolder = String.format("%s/%s%s/", new Object[]{parentFolder, folderName, numString}).trim();
			try {
				File dir = new File(newFolder);
				if (dir.exists()) {
					num++;
				} else if (dir.mkdirs()) {
					return newFolder;
				} else {
					// A failed mkdirs is routed into the catch below, so the user sees an error
					// (code 1055) and the parent folder is returned in place of a new one.
					throw new Exception(dir.getPath());
				}
			} catch (Exception error) {
				ToastUtils.showError(context, context.getResources().getString(R.string.FileUtils_nomakedir), error, 1055);
				return parentFolder;
			}
		} while (true);
	}

	/**
	 * Returns null for a null account. Without a password only the user name is stored; otherwise
	 * five fields are joined with "||" in the order decryptRecord expects, and the package name is
	 * the key.
	 */
	public static String encryptRecord(Context context, Account currentAccount) {
		if (currentAccount != null) {
			String blob;
			if (currentAccount.getPassword() == null) {
				blob = currentAccount.getUserName();
			} else {
				blob = String.format("%s||%s||%s||%s||%s", new Object[]{currentAccount.getUserName(), currentAccount.getPassword(), currentAccount.getLibraryId(), currentAccount.getLibraryName(), currentAccount.getLibraryUrl()});
			}
			return encryptContent(context.getPackageName(), blob);
		}
		return null;
	}

	/**
	 * URL-decodes first, so "%20" and "+" become spaces; if decoding throws, the raw name is used.
	 */
	public static String sanitizeFileName(String dirtyName) {
		String strName = dirtyName;
		try {
			strName = URLDecoder.decode(dirtyName, "UTF-8");
		} catch (Exception e) {
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < strName.length(); i++) {
			char thisChar = strName.charAt(i);
			if (thisChar != '-') {
				if (thisChar != '&') {
					if (thisChar != '#') {
						if (thisChar != ';') {
							if (thisChar != '\"') {
								if (thisChar != ':') {
									if (thisChar != '*') {
										if (thisChar != '?') {
											if (thisChar != '<') {
												if (thisChar != '>') {
													if (thisChar != '|') {
														if (thisChar != '/') {
															if (thisChar != '\\') {
																// Drops each listed character, e.g. "My Book: Part
																// 1.mp3" becomes "My Book Part 1mp3".
																if (thisChar != '.') {
																	sb.append(thisChar);
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		strName = sb.toString();
		// Names over 50 characters are cut to 50, then back to the last space if there is a space
		// after the first character, so words are not split; the final trim removes the leading or
		// trailing spaces that are left.
		if (strName.length() > 50) {
			strName = strName.substring(0, 50);
			if (strName.indexOf(32) > 0) {
				strName = strName.substring(0, strName.lastIndexOf(32));
			}
		}
		return strName.trim();
	}

	/**
	 * Joins rights fields with "|" in a fixed order per format and hashes the result; the order
	 * and the set of fields must match the ones used to build the stored hash, or every check
	 * fails.
	 */
	public static String computeNuggetHash(String hashedMediaKey, RightsNugget nugget, ContentFormat format) {
		StringBuilder hashBuilder = new StringBuilder();
		String expires = "";
		if (nugget.expirationDate != null) {
			// The expiry is written in GMT as yyyy-MM-ddTHH:mm:ssZ; without one the field is
			// empty, e.g. "1|0|1|0|0|1|0|3||key".
			SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			expires = utcFormat.format(nugget.expirationDate);
		}
		switch (format) {
			case MP3: //MP3
				// Each count goes through intValue, so a null field throws; isLicenseValid turns
				// that into false.
				hashBuilder.append(Integer.toString(nugget.playOnPC.intValue())).append("|").append(Integer.toString(nugget.burnToCD.intValue())).append("|").append(Integer.toString(nugget.transferToSDMI.intValue())).append("|").append(Integer.toString(nugget.burnToCDCount.intValue())).append("|").append(Integer.toString(nugget.playOnPCCount.intValue())).append("|").append(Integer.toString(nugget.playOnPM.intValue())).append("|").append(Integer.toString(nugget.transferToNonSDMI.intValue())).append("|").append(Integer.toString(nugget.transferCount.intValue())).append("|").append(expires).append("|").append(hashedMediaKey);
				break;
			case OpenEPUB:
			case AdobeEPUB: //ADOBE-EPUB
				hashBuilder.append(Integer.toString(nugget.playOnPC.intValue())).append("|").append(Integer.toString(nugget.burnToCD.intValue())).append("|").append(Integer.toString(nugget.transferToSDMI.intValue())).append("|").append(Integer.toString(nugget.burnToCDCount.intValue())).append("|").append(Integer.toString(nugget.playOnPCCount.intValue())).append("|").append(Integer.toString(nugget.playOnPM.intValue())).append("|").append(Integer.toString(nugget.transferToNonSDMI.intValue())).append("|").append(Integer.toString(nugget.transferCount.intValue())).append("|").append(expires).append("|").append(hashedMediaKey);
				break;
			// MP4 uses its own subset and order, with watchExpHours appended as it is and no
			// transfer or play counts.
			case MP4: //MP4
				hashBuilder.append(Integer.toString(nugget.burnToCD.intValue())).append("|").append(Integer.toString(nugget.transferToSDMI.intValue())).append("|").append(nugget.watchExpHours).append("|").append(Integer.toString(nugget.watchExp.intValue())).append("|").append(Integer.toString(nugget.playOnPC.intValue())).append("|").append(Integer.toString(nugget.playOnPM.intValue())).append("|").append(Integer.toString(nugget.transferToNonSDMI.intValue())).append("|").append(expires).append("|").append(hashedMediaKey);
				break;
			// Other formats hash an empty string.
			default:
				hashBuilder.append("");
				break;
		}
		return hexToBase64(hashBuilder.toString());
	}

	/**
	 * Null or empty input is returned as it is, text starting with "<license" in any case is taken
	 * as plain XML, and anything else is decrypted; a decryption failure is logged with 1102 and
	 * the input is returned unchanged.
	 */
	public static String decryptLicense(String accountKey, String license) {
		String result = license;
		if (license != null) {
			result = license;
			if (license.length() > 0) {
				try {
					if (!license.toLowerCase(Locale.US).startsWith("<license")) {
						result = decryptContent(accountKey, license);
					}
				} catch (Throwable t) {
					ErrorLogger.log(1102, t);
				}
			}
		}
		return result;
	}

	/**
	 * The record is decrypted with the package name as key. More than two tokens build a full
	 * account, with the third parsed as an int; three or four tokens, or a non-numeric third
	 * token, throw and yield null. A bare user name stored unencrypted fails decryption, comes
	 * back unchanged and becomes a name-only account.
	 */
	public static Account decryptRecord(Context context, String blob) {
		if (blob != null && blob.length() > 0) {
			try {
				String decrypted = decryptLicense(context.getPackageName(), blob);
				String[] tokens = decrypted.split("\\|\\|");
				if (tokens.length > 2) {
					String name = tokens[0];
					return new Account(name, tokens[1], Integer.valueOf(Integer.parseInt(tokens[2])), tokens[3], tokens[4], null);
				}
				return new Account(tokens[0]);
			} catch (Throwable th) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Any failure while computing the hash, including a null format or a null count, returns
	 * false.
	 */
	public static boolean isLicenseValid(Context context, String mediaId, RightsNugget rights, ContentFormat format) {
		if (rights == null) {
			return false;
		}
		boolean hashMatches;
		try {
			String calculatedHash = computeNuggetHash(hashKey(mediaId), rights, format);
			hashMatches = rights.hash.equals(calculatedHash);
		} catch (Exception e) {
			return false;
		}
		try {
			// Formats other than AdobeEPUB, and any hash mismatch, return the hash result
			// directly.
			if (!hashMatches || !format.equals(ContentFormat.AdobeEPUB)) {
				return hashMatches;
			}
			String currentUser = AppSettings.getAdobeUuid(context);
			if (currentUser == null || currentUser.length() <= 0) {
				return false;
			}
			if (rights.license == null || rights.license.length() <= 0) {
				return false;
			}
			// The user stored in settings must match, ignoring case, the user tag in the license
			// text; an exception in this step falls back to the hash result.
			if (currentUser.equalsIgnoreCase(XmlUtil.getTagValue(rights.license, "user"))) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return hashMatches;
		}
	}

	/**
	 * The title may go back early: its rights carry an early return address.
	 */
	public static boolean canReturn(RightsNugget rights) {
		return rights != null && rights.earlyReturnUrl != null && rights.earlyReturnUrl.length() > 0;
	}

	/**
	 * Returns false when there is no notify URL, true on any 2xx status, and otherwise throws.
	 */
	public static boolean pingLicenseUrl(RightsNugget rights) throws Exception {
		HttpURLConnection urlConnection = null;
		try {
			if (rights != null && rights.notifyUrl != null && rights.notifyUrl.length() > 0) {
				urlConnection = (HttpURLConnection) new URL(rights.notifyUrl).openConnection();
				urlConnection.setConnectTimeout(10000);
				if (urlConnection.getResponseCode() / 100 == 2) {
					return true;
				}
				String errorMsg = "";
				InputStream error = null;
				try {
					error = urlConnection.getErrorStream();
					if (error != null) {
						StringBuilder builder = new StringBuilder();
						byte[] buffer = new byte[1024];
						while (true) {
							int count = error.read(buffer);
							if (count == -1) {
								break;
							}
							builder.append(new String(buffer, 0, count));
						}
						errorMsg = builder.toString();
					}
				} catch (Exception e) {
					// an unreadable error body is reported without detail
				} finally {
					StreamUtil.closeQuietly(error);
				}
				// The message puts the status in parentheses first, e.g. "(500) " followed by the
				// body.
				throw new MediaConsoleException(String.format("(%s) %s", new Object[]{Integer.valueOf(urlConnection.getResponseCode()), errorMsg}));
			}
			return false;
		} catch (Exception e) {
			// On any exception the connection is released and the original exception is rethrown.
			ServiceBinder.disconnect(urlConnection);
			throw e;
		}
	}

	/**
	 * Null or empty input returns false. A parse failure is logged with 1089 and thrown as a
	 * bad-response error carrying the text, so the caller sees the bad body either way.
	 */
	private static Boolean isValidLicenseXml(Context context, String xml) throws MediaConsoleException {
		Boolean ret = Boolean.valueOf(false);
		ByteArrayInputStream stream = null;
		if (xml != null) {
			if (xml.length() <= 0) {
				return ret;
			}
			try {
				stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				dbf.setCoalescing(true);
				Document doc = dbf.newDocumentBuilder().parse(stream);
				doc.getDocumentElement().normalize();
				NodeList licenseNodes = doc.getElementsByTagName("License");
				// Zero License elements or more than one both count as invalid.
				if (licenseNodes.getLength() != 1) {
					ret = Boolean.valueOf(false);
				} else {
					ret = Boolean.valueOf(true);
				}
			} catch (Exception e) {
				ErrorLogger.log(1089, e);
				throw new MediaConsoleException(String.format("%s: %s", new Object[]{context.getString(R.string.PlaybackErrors_bad_response), xml}));
			} finally {
				StreamUtil.closeQuietly(stream);
			}
		}
		return ret;
	}

	/**
	 * Returns 64 lowercase hex characters, or an empty string if hashing throws.
	 */
	public static String sha256Hex(String data) {
		String strBadHash = "";
		try {
			String str_text = data;
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(str_text.getBytes("UTF-8"));
			byte[] byteDataToHash = md.digest();
			StringBuilder builder = new StringBuilder();
			for (byte b : byteDataToHash) {
				// toHexString of a negative byte gives e.g. "ffffff80", so only the last two
				// characters are kept; a single digit such as "a" is padded to "0a".
				String hex = Integer.toHexString(b);
				if (hex.length() == 1) {
					hex = "0" + hex;
				}
				builder.append(hex.substring(hex.length() - 2));
			}
			return builder.toString();
		} catch (Exception e) {
			return strBadHash;
		}
	}

	/**
	 * The first 16 decoded bytes are taken as the IV, while the whole decoded array is passed on;
	 * input that decodes to fewer than 16 bytes throws here.
	 */
	public static String decryptContent(String accountKey, String encryptedData) throws Exception {
		byte[] iv = new byte[16];
		byte[] encryptedByteArray = Base64.decode(encryptedData, Base64.NO_WRAP);
		System.arraycopy(encryptedByteArray, 0, iv, 0, 16);
		// The key is the first 16 characters of deriveKey as UTF-8 bytes, the same key
		// encryptContent uses.
		return new String(AesCrypto.decrypt(iv, encryptedByteArray, deriveKey(accountKey).getBytes("UTF-8")));
	}

	public static String sha1HexUtf16Swapped(String data) {
		String strBadHash = "";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			// UTF-16BE never adds a byte-order mark and always gives an even length, so i + 1
			// stays in range.
			byte[] byteContentArray = data.getBytes("UTF-16BE");
			byte[] byteArrayLittleEndian = new byte[byteContentArray.length];
			for (int i = 0; i < byteContentArray.length; i += 2) {
				// Swapping each pair gives UTF-16LE, e.g. "A" goes from 00 41 to 41 00, and that
				// is what gets hashed.
				byteArrayLittleEndian[i] = byteContentArray[i + 1];
				byteArrayLittleEndian[i + 1] = byteContentArray[i];
			}
			md.update(byteArrayLittleEndian, 0, byteArrayLittleEndian.length);
			byte[] byteDataToHash = md.digest();
			StringBuilder builder = new StringBuilder();
			for (byte b : byteDataToHash) {
				String hex = Integer.toHexString(b);
				if (hex.length() == 1) {
					hex = "0" + hex;
				}
				// Same two-digit hex step as sha256Hex, giving 40 characters for SHA-1.
				builder.append(hex.substring(hex.length() - 2));
			}
			return builder.toString();
		} catch (Exception e) {
			return strBadHash;
		}
	}

	/**
	 * Null or empty text is returned unchanged; if encryption throws, the error is logged with
	 * 1101 and the text is also returned unchanged.
	 */
	public static String encryptContent(String accountKey, String text) {
		if (text != null && text.length() > 0) {
			try {
				return AesCrypto.encrypt(text.getBytes("UTF-8"), deriveKey(accountKey).getBytes("UTF-8"));
			} catch (Throwable t) {
				ErrorLogger.log(1101, t);
			}
		}
		return text;
	}

	/**
	 * Lower-cases and reverses the key before hashing, e.g. "AbC" becomes "cba", so the result
	 * does not depend on case.
	 */
	public static String hashKey(String key) {
		String truncatedKey = key.toLowerCase(Locale.US);
		StringBuffer b = new StringBuffer(truncatedKey);
		b.reverse();
		return hexToBase64(b.toString());
	}

	/**
	 * Despite the parameter name, the input can be any text: it is SHA-1 hashed and the digest is
	 * Base64 encoded.
	 */
	private static String hexToBase64(String hex) {
		String utf16hexhash = sha1HexUtf16Swapped(hex);
		byte[] bytes = new byte[(utf16hexhash.length() / 2)];
		for (int i = 0; i < utf16hexhash.length(); i += 2) {
			// Each hex pair becomes one byte, e.g. "3f" gives (3 << 4) + 15 = 63; 40 hex
			// characters give 20 bytes.
			bytes[i / 2] = (byte) ((Short.parseShort(utf16hexhash.substring(i, i + 1), 16) << 4) + Short.parseShort(utf16hexhash.substring(i + 1, i + 2), 16));
		}
		try {
			return new String(Base64.encode(bytes, Base64.NO_WRAP));
		} catch (Exception e) {
			return "";
		}
	}

	private static String deriveKey(String accountKey) {
		try {
			// Mixes the caller's key with the reversed app name and keeps 16 characters, which
			// become 16 bytes for the AES key; returns null if hashing throws.
			return AesCrypto.hash(accountKey + reverseUpperName(appName)).substring(0, 16);
		} catch (Exception e) {
			return null;
		}
	}

	private static String reverseUpperName(String name) {
		// E.g. "Ab c" becomes "AB C", then "AB*C", then "C*BA" after reversal.
		String newName = name.toUpperCase(Locale.US).replace(' ', '*');
		StringBuffer reverseApp = new StringBuffer();
		reverseApp.append(newName);
		return reverseApp.reverse().toString();
	}
}
