package com.dravavik.dataconnect.plugins.lex_ins.operations;

import com.dravavik.dataconnect.operation.WorkItemConstants;

public class LEX_INSWorkItemConstants implements WorkItemConstants
{
      /**
       * FileGenerator stores the output file path under this key when it opens the file.
       */
      public static final String FILE_TO_TRANSPORT = "partner.infonow.file.to.transport" ;
      public static final String OUTPUT_FORMAT_KEY = "partner.lex_ins.output.format";
      public static final String OUTPUT_HEADERS_KEY = "partner.lex_ins.output.header";
      /**
       * These match the prompted value names in LEX_INSManufacturerConfiguration.
       */
      public static String GS_NUMBER = "GS_NUMBER";
      public static String CLIENT_NAME = "CLIENT_NAME";
}
