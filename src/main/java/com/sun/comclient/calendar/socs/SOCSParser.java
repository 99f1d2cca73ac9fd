package com.sun.comclient.calendar.socs;

import java.io.IOException;
import java.net.URL;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/*
 *   Sax Parser Class which has one XMLReader(instance SAXReader) object
 *   The overloaded parse() methods take a URL, a file name or an
 *	 InputSource object to parse; they call the XMLReader 
 * 	 methods for the job and return a SOCSResponse object.
 *
 */
class SOCSParser {
	
	/**
	 * One reader and one handler serve every parse call, so an instance must not parse from two
	 * threads at once.
	 */
	XMLReader reader;
	SOCSContentHandler conHandler;
	
	
	/**
	 * Setup failures are only printed; reader or handler may then stay null and the first parse
	 * call throws NullPointerException.
	 */
	public SOCSParser(SOCSSession sess){
		try {
				init();
				conHandler = new SOCSContentHandler(sess);
				reader.setContentHandler(conHandler);
			
		} catch(Exception e) {
				e.printStackTrace();
		}
	}
	
	private void init() throws Exception{
			 
			 SAXParserFactory spf = null;
			 SAXParser saxParser  = null;
			 
			 spf = SAXParserFactory.newInstance();
			 
			 // Responses are parsed without namespaces or DTD validation.
			 spf.setNamespaceAware( false );
			 spf.setValidating( false );
			 
			 try 
			 {
			 	 saxParser = spf.newSAXParser();
			 	 reader = saxParser.getXMLReader();
			 	 // Must run after the reader exists, since the features are set on the reader
			 	 // itself.
			 	 disableExternalEntities();
			 }
			 catch(Exception e){
			 	 e.printStackTrace();
			 }

	}

	// Keeps the parser from resolving external entities and DTDs; unsupported features are skipped
	private void disableExternalEntities() {
			 String[] features = {
			 	 "http://xml.org/sax/features/external-general-entities",
			 	 "http://xml.org/sax/features/external-parameter-entities",
			 	 "http://apache.org/xml/features/nonvalidating/load-external-dtd"
			 };
			 for ( int i = 0; i < features.length; i++ ) {
			 	 try {
			 	 	 reader.setFeature( features[i], false );
			 	 } catch ( Exception e ) {
			 	 	 // feature not supported by this parser
			 	 }
			 }
	}

	public SOCSParser(TimeZone tz){
		try {
				init();
				conHandler = new SOCSContentHandler(tz);
				reader.setContentHandler(conHandler);
			
		} catch(Exception e) {
				e.printStackTrace();
		}
	}

	public SOCSResponse parse(URL url) throws SAXException,IOException 
	{
		return parse( url.toString() );
	}
	
	public SOCSResponse parse(String sFile) throws SAXException,IOException 
	{
		// The handler is reused, so the returned response is whatever the handler holds after this
		// parse.
		reader.parse(sFile);
		return( conHandler.getResponse());
 	}

	public SOCSResponse parse(InputSource inSrc) throws SAXException,IOException 
	{
			reader.parse(inSrc);
			return( conHandler.getResponse());
		    					
 	}

 }
