/*
 * A serializable record of an enclosure's href, type and length, all kept as strings. The public
 * constructor sets each to empty, and the package-private one copies its arguments.
 */
package com.obroto.inoreader.inotypes;

import java.io.Serializable;

public class InoEnclosure implements Serializable {
        static final long serialVersionUID=2884L;

        public InoEnclosure() {
            href="";
            type="";
            length="";
        };

        InoEnclosure(String href, String type, String length) {
            this.href = href;
            this.type = type;
            this.length = length;
        }
        public String href;
        public String type;
        public String length;
    }
