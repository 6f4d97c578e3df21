/*
 * Measures how much memory tokenization uses. main walks a folder tree and tokenizes each htm or
 * html file, using this class as the token factory. It logs one CSV row per file to the console
 * and to the output file. Memory is sampled three times for each file: after a forced collection,
 * after tokenizing and building an n-gram signature, and after a second collection.
 */
package com.eldatra.wrap.test;

import com.eldatra.common.informant.Informant;
import com.eldatra.common.util.javax.Files;
import com.eldatra.common.util.misc.Fetch;
import com.eldatra.tokenization.api.TokenFactory;
import com.eldatra.tokenization.api.TokenList;
import com.eldatra.tokenization.impl.TokenizationContext;
import com.eldatra.tokenization.tokenizers.stalker.StalkerToken;
import com.eldatra.wrap.classify.ngram.NGramSignature;

import java.io.File;

public class TestTokenFactory implements TokenFactory {
	/**
	 * Passes the text, token type and start offset straight to StalkerToken, so each token made in
	 * this run is a Stalker token.
	 */
	public Object createToken(String newText, int type, int begin) {
		return StalkerToken.newInstance(newText, type, begin);
	}
	
	public static void main(String[] args) {
		try {
			if (args.length < 2) {
				System.out.println("Usage: java TestTokenFactory <htmlDocumentsFolder> <outputFile>");
				Fetch.exitSystem(-1);
			}
			
			File htmlFolder = new File(args[0]);
			File outputFile = new File(args[1]);
			Informant informant = new Informant();
			informant.setDisplayOnConsole(true);
			informant.setLogFile(outputFile);
			informant.setWriteToFile(true);
			
			TestTokenFactory tokenFactory = new TestTokenFactory();
			
			informant.println();
			informant.println();
			informant.println();
			informant.println("==============================");
			informant.println("Html Folder: " + htmlFolder.getCanonicalPath());
			informant.println("OutputFile: " + outputFile.getCanonicalPath());
			informant.println("==============================");
			// The header follows the row layout below: three used figures, then three free, then
			// three total, each taken before, after tokenizing and after collecting.
			informant.println("file,size,tokens,beforeUsed,afterTokenizeUsed,afterGarbageCollectUsed,beforeFree,afterTokenizeFree,afterGarbageCollectFree,beforeTotal,afterTokenizeTotal,afterGarbageCollectTotal");
			
			File[] files = Files.listFilesRecursive(htmlFolder);
			String fileName = null;
			int fileLength = 0;
			int tokenCount = 0;
			long[] beforeMemory = new long[3];
			long[] afterTokenizeMemory = new long[3];
			long[] afterGarbageCollectMemory = new long[3];
			garbageCollect();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				boolean tokenized = false;
				if (file.isFile()) {
					// Lower-casing and then testing the prefix accepts both htm and html in any
					// case. Other files and directories leave tokenized false, so they print no
					// row.
					if (!Files.getExtension(file).toLowerCase().startsWith("htm")) {
						continue;
					}
					tokenized = true;
					// The quotes keep commas inside a path from splitting the CSV column.
					fileName = '"' + file.getCanonicalPath() + '"';
					String string = Files.contentsAsString(file);
					// Collection runs after the file is read, so the text itself counts in the
					// before figures.
					garbageCollect();
					fillInMemoryUsage(beforeMemory);
					TokenList tokenList = tokenize(string, tokenFactory);
					// The signature is not kept; building it only adds its cost to the
					// after-tokenize sample.
					NGramSignature.newInstance(tokenList);
					fileLength = string.length();
					tokenCount = tokenList.size();
					fillInMemoryUsage(afterTokenizeMemory);
				}
				if (tokenized) {
					garbageCollect();
					fillInMemoryUsage(afterGarbageCollectMemory);
					String message = fileName + "," + fileLength + "," + tokenCount + ",";
					message += beforeMemory[0] + "," + afterTokenizeMemory[0] + "," + afterGarbageCollectMemory[0] + ",";
					message += beforeMemory[1] + "," + afterTokenizeMemory[1] + "," + afterGarbageCollectMemory[1] + ",";
					message += beforeMemory[2] + "," + afterTokenizeMemory[2] + "," + afterGarbageCollectMemory[2];
					informant.println(message);
				}
			}
		}
		catch (Exception e) {
			// Any exception ends the whole run, so the remaining files are not measured.
			e.printStackTrace();
		}
	}
	
	public static TokenList tokenize(String string, TokenFactory tokenFactory) {
		TokenizationContext tokenizationContext = TokenizationContext.newInstance("Stalker", tokenFactory);
		return tokenizationContext.tokenize(string);
	}
	
	public static void garbageCollect() {
		// System.gc is only a request to the JVM; asking three times makes a fuller collection
		// likelier before a sample.
		System.gc();
		System.gc();
		System.gc();
	}
	
	public static void fillInMemoryUsage(long[] memory) {
		Runtime runtime = Runtime.getRuntime();
		memory[1] = runtime.freeMemory();
		memory[2] = runtime.totalMemory();
		// Slot 1 holds free memory, slot 2 total memory, and slot 0 used memory, taken as total
		// minus free. With 64 MB total and 40 MB free, slot 0 holds 24 MB.
		memory[0] = memory[2] - memory[1];
	}
}
