/*
 * Tests for GestMdpPmf covering the encode/decode round trip, the rewriting of connection strings
 * that carry a passchiff field, and what main prints. Successful runs of main happen in this JVM
 * with System.out captured. Failing runs happen in a child JVM, and their merged output and exit
 * status are checked.
 */
package com.dallavio.commun.gestmdppmf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests de GestMdpPmf : mots de passe ASCII, le hostname statique pouvant changer d'un test à l'autre
 */
class GestMdpPmfTest {
	/* "secret" chiffré avec le hostname serveur */
	private static final String CHIFFRE_SERVEUR = "CleSV8jqRIpqvL8H//jdew==";

	/* Dernière ligne affichée par main */
	private static String derniereLigne(String... args) {
		PrintStream sortie = System.out;
		ByteArrayOutputStream tampon = new ByteArrayOutputStream();
		// Autoflush ensures everything main prints reaches the buffer before the stream is swapped
		// back.
		System.setOut(new PrintStream(tampon, true));
		try {
			GestMdpPmf.main(args);
		} finally {
			// Restored in finally so a throwing main does not leave later tests writing into the
			// buffer.
			System.setOut(sortie);
		}
		// \R splits on any line-break style, so the last element is the last printed line whatever
		// the platform.
		String[] lignes = tampon.toString().split("\\R");
		return lignes[lignes.length - 1];
	}

	/* main lancé dans une autre JVM, car il en sort par System.exit en cas d'erreur */
	private static Process lancer(String... args) throws Exception {
		// The child JVM reuses the directory or jar this class was loaded from as its classpath.
		File classes = new File(GestMdpPmf.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<String> commande = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dfile.encoding=UTF-8", "-cp", classes.getPath(), GestMdpPmf.class.getName()));
		commande.addAll(List.of(args));
		// Stderr is merged into stdout so error messages are read from the same stream.
		return new ProcessBuilder(commande).redirectErrorStream(true).start();
	}

	private static String sortie(Process p) throws Exception {
		// Reading all bytes blocks until the child closes its output; trim removes the trailing
		// newline.
		return new String(p.getInputStream().readAllBytes(), "UTF-8").trim();
	}

	@Test
	void encodePuisDecodeRendLeMotDePasse() throws Exception {
		String chiffre = GestMdpPmf.encode("mon mot de passe");
		assertNotEquals("mon mot de passe", chiffre);
		assertEquals("mon mot de passe", GestMdpPmf.decode(chiffre));
	}

	@Test
	void decodeBddCnxRemplacePasschiff() throws Exception {
		String chiffre = GestMdpPmf.encode("secret");
		assertEquals("user=u;pass=secret;db=x", GestMdpPmf.decodeBddCnx("user=u;passchiff=" + chiffre + ";db=x"));
		// An existing pass entry is dropped and the decoded value is put where passchiff stood.
		assertEquals("pass=secret;user=u", GestMdpPmf.decodeBddCnx("pass=ancien;passchiff=" + chiffre + ";user=u"));
		// An empty passchiff is left as is.
		assertEquals("user=u;passchiff=;pass=x", GestMdpPmf.decodeBddCnx("user=u;passchiff=;pass=x"));
		assertEquals("user=u;pass=x", GestMdpPmf.decodeBddCnx("user=u;pass=x"));
	}

	@Test
	void mainAfficheLeMotDePasseEnDernier() throws Exception {
		String chiffre = GestMdpPmf.encode("secret");
		assertEquals("secret", derniereLigne(chiffre));
		assertEquals("user=u;pass=secret", derniereLigne("user=u;passchiff=" + chiffre));
	}

	@Test
	void mainAvecHostname() throws Exception {
		assertEquals("secret", derniereLigne(CHIFFRE_SERVEUR, "serveur.exemple.fr"));
		// Decrypting with a different hostname fails on padding, and main reports that message
		// last.
		String[] lignes = sortie(lancer(CHIFFRE_SERVEUR, "autre")).split("\\R");
		assertEquals("Given final block not properly padded. Such issues can arise if a bad key is used during decryption.",
				lignes[lignes.length - 1]);
	}

	@Test
	void mainSansParametreSortEnErreur() throws Exception {
		Process p = lancer();
		String sortie = sortie(p);
		assertEquals(255, p.waitFor());
		assertEquals("Merci de passer de donnée chiffrée en paramètre", sortie);
	}
}
