package com.dravavik.dataconnect.operations.extract;

import org.apache.log4j.Logger;

/**
 * Factory class for obtaining the Extractor class, this will be used
 * to support the parameter <code>dataconnect.extract.type</code> which
 * will dictate the type of Extractor to be created</br>
 *
 *
 */
public class ExtractorFactory {

	private static final Logger LOG = Logger.getLogger( ExtractorFactory.class );



	/**
	 * Constructor
	 */
	public ExtractorFactory() {
		LOG.trace( "ExtractorFactory()" );
	}


	/**
	 * will create and return the appropriate extractor for the type of extract being wanted
	 *
	 * @param extractType
	 * @return Extractor of the requested type
	 */
	public static Extractor getExtractor( String extractType ) {
		LOG.trace( "getExctractor(String extractType)" );
		Extractor extractor = null;

		// Matching ignores case, so "Excel" and "EXCEL" both select ExcelExtractor. A null type
		// throws a NullPointerException, and an unknown one throws IllegalArgumentException. Each
		// call returns a new instance, because extractors keep per-run state in their fields.
		if ( extractType.equalsIgnoreCase( "file" )) {
			extractor = new FileExtractor();
		} else if (extractType.equalsIgnoreCase( "database" ) ) {
			extractor = new DatabaseExtractor();
		} else if (extractType.equalsIgnoreCase( "excel" ) ) {
			extractor = new ExcelExtractor();

		} else {
			String msg = "Unknown Extract Type: " + extractType;
			LOG.error( msg );
			throw new IllegalArgumentException( msg );
		}
		return extractor;
	}
}
