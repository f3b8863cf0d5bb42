/*
 * Encrypts and decrypts passwords with AES, using a key derived from the machine's short hostname
 * mixed with a built-in constant, so a value decodes only where the same hostname is used. main
 * takes either an encrypted value or a semicolon-separated connection string, plus an optional
 * hostname, and prints the clear result. decode and encode share the static hostname field: when
 * it is empty they fill it from the local host, they cut it at the first dot, and getKey then
 * reads it. decodeBddCnx finds the passchiff entry of a connection string, decodes it through
 * decode and rebuilds the string.
 */
package com.dallavio.commun.gestmdppmf;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gestion du code d'encryption PMF<br>
 * <br>
 * Le mot de passe est chiffré avec une clé dérivée du hostname et d'une constante.
 * 
 * @libelle       Gestion du mot de passe encrypté PMF
 */
public class GestMdpPmf {
	/* Version Object Personnalisé */
	public static final String VERSION_GESTPMFPPMF = "5-00-001";
		
	/* Cuisinage de clé */
	private static String constKey = "CHANGE_ME_CONST_KEY";
	/* Pour le debug */
	private static boolean debugMode = false;
	/* Hostname pour décryptage */
	private static String hostname = "";
	
	/**
	 * Déchiffrement d'un mot de passe ou d'une chaîne de connexion passé en paramètre
	 * 
	 * @param: args[0] 		le mot de passe encodé ou la chaîne de connexion contenant passchiff
	 *         args[1] 		le hostname à utiliser (optionnel)
	 */
	public static void main(String[] args) {

		try {
			String viCnx      = "";
			String viMsg      = "";
			String viDecode   = "";
			
			// The local name found here is only printed in debug mode; the key itself uses the
			// static hostname field, which decode fills in.
			InetAddress myHost = InetAddress.getLocalHost();
			String viHostName  = myHost.getHostName();
			
	        /* ================================================= */
	        /* Affichage de debug */
	 		if (debugMode) {
	 			System.out.println("Hostname trouvé = " + viHostName);
	 		}
	        /* ================================================= */
		    
		    /* Récupération des arguments -------------- */
			for(int i = 0; i < args.length; i++) {
	            System.out.println("Paramètre " + (i+1) + " : " + args[i]);
	            if (i == 0) {
		            // The first argument counts as a connection string whenever it contains
		            // passchiff anywhere; otherwise it is treated as a bare Base64 ciphertext.
		            if (args[i].contains("passchiff")) {
		            	viCnx = args[i];
		            }else {
		            	viMsg = args[i];
		            }
	            }
	            if (i == 1) {
	            	// Setting the shared field here makes decode skip the local host lookup, so a
	            	// value encrypted on another machine can be read by passing that machine's
	            	// name.
	            	hostname = args[i];
		            System.out.println("Utilisera le Hostname = " + hostname);
	            }
	        }
			
			// This check comes after the loop, which prints nothing when there are no arguments,
			// so the program exits before decode could run on an empty string.
			if (args.length < 1) {
	            System.out.println("Merci de passer de donnée chiffrée en paramètre");
	            System.exit(-1);
			}

			/* Déchiffrage du mot de passe */
			if (!viCnx.isEmpty()) {
				viDecode = decodeBddCnx(viCnx); 
			}else {
				viDecode = decode(viMsg); 
			}
			
			System.out.println(viDecode);
	        /* ================================================= */
			
		} catch (Exception e) {
			// Any failure, such as bad Base64 or a wrong key that breaks the padding check, is
			// reported by its message only and ends the program with -1.
			System.out.println(e.getMessage());
			System.exit(-1);
		}

	}
	
	/**
	 * Fabrication à partir du hostname et de la constante
	 * d'une clé pour le decodage
	 * 
	 * @return la clé de décryptage
	 */
	private static String getKey() throws Exception{
		
		/* Génération de la clé haute à partir du hostname et de la constante */
		StringBuilder keyBuilder = new StringBuilder("");
		// The hostname is repeated until it is at least as long as the constant. For example, a
		// constant of 8 characters with host "abc" gives "abcabcabc", and the next loop trims it
		// to "abcabcab". This needs a non-empty hostname, which decode and encode set first.
		while( keyBuilder.length() < constKey.length() ) {
			keyBuilder.append(hostname);
		}
		/* Réduction de la taille pour avoir la bonne taille de clé */
		while( keyBuilder.length() > constKey.length() ) {
			keyBuilder.deleteCharAt(keyBuilder.length() - 1);
		}
		char[] keyByte     = keyBuilder.toString().toCharArray();
		char[] consByte    = constKey.toCharArray();
		
		byte[] value       = new byte[constKey.length()];
		
		/* Et génération de la nouvelle clé */
		for(int i = 0; i < keyByte.length; i++) {
			// Each hostname character is XORed with the matching constant character, and the cast
			// keeps only the low 8 bits.
			value[i] = (byte) (keyByte[i] ^ consByte[i]);
		}
		
		/* On retourne la clé encodée en b64 */
		Base64.Encoder b64Encode = Base64.getEncoder();
		// The Base64 text of the XOR bytes becomes the PBKDF2 password in decode and encode.
		String finalValue = b64Encode.encodeToString(value);
		
		 if (debugMode) {
		     System.out.println("key = " + finalValue);
		 }
		        
	    return finalValue;
	}

	public static String decode(String word) throws Exception{

		/* Si pas de hostname car n'a pas été passé */
		if (hostname.equals("")){
		    InetAddress myHost = null;
			try {
				myHost = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				throw new Exception("Erreur de génération de la clé pour le déchiffrement");
			}
		    hostname           = myHost.getHostName();
		}
		
		/* Suppression des . et fin du nom du serveur */
		if (hostname.contains(".")) {
	        String[] viPart = hostname.split("\\.");
	        // Only the first label is kept, so "host1.dom" becomes "host1"; because the shared
	        // field is overwritten, later calls reuse the short name.
	        hostname        = viPart[0];
		}
		
		String salt = hostname;
		// The salt is the short hostname in the platform default charset. 150 iterations and a
		// 256-bit length give a 32-byte AES key, and encode builds its key the same way.
		KeySpec kspec = new PBEKeySpec(getKey().toCharArray(), salt.getBytes(), 150, 256);
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] key = f.generateSecret(kspec).getEncoded();

		SecretKeySpec  keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher;
		
		cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		 

		Base64.Decoder b64Decode = Base64.getDecoder();
		byte[] byteWord = b64Decode.decode(word);
		// The clear bytes are turned into text with the platform default charset, matching
		// getBytes in encode.
		return new String( cipher.doFinal(byteWord) );
	}
	
	public static String encode(String word) throws Exception{

		/* Si pas de hostname car n'a pas été passé */
		if (hostname.equals("")){
		    InetAddress myHost = null;
			try {
				myHost = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				throw new Exception("Erreur de génération de la clé pour le déchiffrement");
			}
		    hostname           = myHost.getHostName();
		}
		
		/* Suppression des . et fin du nom du serveur */
		if (hostname.contains(".")) {
	        String[] viPart = hostname.split("\\.");
	        hostname        = viPart[0];
		}
		
		String salt = hostname;
		KeySpec kspec = new PBEKeySpec(getKey().toCharArray(), salt.getBytes(), 150, 256);
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		byte[] key = f.generateSecret(kspec).getEncoded();

		SecretKeySpec  keySpec = new SecretKeySpec(key, "AES");
		Cipher cipher;
		
		cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		 

		Base64.Encoder b64Encode = Base64.getEncoder();
		// The output is Base64 text that decode accepts back when it runs with the same short
		// hostname and constant.
		return b64Encode.encodeToString(cipher.doFinal (word.getBytes()));
	}
	
	/**
	 * Décryptage d'un connect string
	 * 
	 * @param word la chaîne de connexion contenant passchiff=
	 * @return la chaîne de connexion avec pass= déchiffré
	 */
	public static String decodeBddCnx(String word) throws Exception{
		String[] splitted = word.split(";");
		Vector<String> elements = new Vector<String>();
		elements.addAll(Arrays.asList(splitted));
		
		/* Suppresion de la ligne password s'il existe */
		for (int i = 0; i < elements.size(); i++) {
			// Only the first plain pass= entry is removed, so the rebuilt string carries the
			// decoded password in place of the old one.
			if (elements.get(i).startsWith("pass=", 0)) {
				elements.remove(i);
				break;
			}
		}
		
		/* Recherche du mot de passe chiffré*/
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i).startsWith("passchiff=", 0)) {
				// The split is made at the first '=' only, so Base64 padding at the end of the
				// value is kept.
				String mdp = elements.get(i).substring(elements.get(i).indexOf("=") + 1);
				// An empty passchiff value returns the input unchanged, including any pass= entry
				// it had.
				if (mdp.equals("")) {
					return word;
				}
				
				if (debugMode) {
		            System.out.println("mot de passe chiffré = " + mdp);
		        }
				
				/* Décryptage du mdp */
				mdp = decode(mdp);
				
				/* Ajout du mot de passe */
				elements.set(i, "pass=" + mdp);

				// For example, "user=u;pass=x;passchiff=ABC" becomes "user=u;pass=" followed by
				// the decoded ABC, since the old pass entry is gone and passchiff is replaced
				// where it stood.
				return String.join(";", elements);
			}
		}
		
		// Without a passchiff= entry the original string comes back untouched, with its pass=
		// entry still present.
		return word;
		
	}

}
