/*
 * An id and title pair whose copy constructor takes both strings from another instance, which must
 * not be null.
 */
package com.obroto.inoreader.inotypes;

public class InoFilterId
    {
        public InoFilterId() {
            id="";
            title="";
        }

        public InoFilterId(InoFilterId src) {
            id=src.id;
            title=src.title;
        }

        public String id;
        public String title;
    }
