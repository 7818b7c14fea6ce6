package eu.galriro.check.framework.abap;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * ABAP object types.
 */
@ExportToTypeScript
public enum EAbapObjectType {

    /** Program */
    PROG(false),
    /** Class */
    CLAS(false),
    /** Interface */
    INTF(false),
    /** Function group */
    FUGR(false),
    /** Function module */
    FMOD(false),
    /** Enhancement Implementation */
    ENHO(false),
    /** ABAP Type Group */
    TYPE(true),
    /** Attributes for transactions/authorization default values */
    SUSO(false),
    /** Transaction */
    TRAN(false),
    /** Domain */
    DOMA(true),
    /** Data element */
    DTEL(true),
    /** Structure */
    STRU(true),
    /** Database Table */
    TABL(true),
    /** Table Type */
    TTYP(true),
    /** Database view */
    VIEW(true),
    /** Unknown object type */
    UNKNOWN(false),
    /** CDS view definition */
    DDLS(false),
    /** CDS view Metadata-Extension */
    DDLX(false),
    /** CDS access control */
    DCLS(false),
    /** CDS Service Definition */
    SRVD(false),
    /** CDS Behaviour Definition */
    BDEF(false);

    /** Set of all data types. */
    public static final EnumSet<EAbapObjectType> ALL_ABAP_DATA_TYPES = EnumSet.of(CLAS, INTF, DTEL, STRU, TABL, TTYP,
            TYPE, VIEW, DDLS, DDLX, DCLS, SRVD, BDEF);

    /** Set of all DDIC data types. */
    public static final EnumSet<EAbapObjectType> ALL_DDIC_DATA_TYPES = EnumSet.of(CLAS, INTF, DTEL, STRU, TABL, TTYP,
            VIEW);

    /** Set of all OO types. */
    public static final EnumSet<EAbapObjectType> ALL_OO_TYPES = EnumSet.of(CLAS, INTF);

    /** Set of all types that can be processed as include. */
    public static final EnumSet<EAbapObjectType> ALL_INCLUDE_TYPES = EnumSet.of(PROG, FUGR);

    /** Set of all database related entity types. */
    public static final EnumSet<EAbapObjectType> ALL_DATABASE_ENTITY_TYPES = EnumSet.of(TABL, VIEW, DDLS);

    /** Set of all CDS object types. */
    public static final Set<EAbapObjectType> CDS_OBJECT_TYPES = EnumSet.of(BDEF, DCLS, DDLS, SRVD);

    /** Set of all DDIC object types. */
    public static final Set<EAbapObjectType> DDIC_OBJECT_TYPES = EnumSet.of(DOMA, DTEL, STRU, TABL, TTYP, VIEW);

    /** Internal helper for {@link #isDictionary()} */
    private final boolean isDictionary;

    /** Returns the type with the given name, or {@link #UNKNOWN} if there is none. */
    public static EAbapObjectType getValue(String name) {
       // Unlike valueOf, this never throws. A null, unknown or differently cased name yields
       // UNKNOWN, because equals is exact and case-sensitive. The literal name "UNKNOWN" gives the
       // same result, so callers cannot tell the two cases apart. Enum names are unique, so at
       // most one constant matches.
       return Arrays.stream(values())
                .filter(objectType -> objectType.name().equals(name))
                .findFirst().orElse(UNKNOWN);
    }

    /**
     * Create a new enum item
     *
     * @param isDictionary
     *            {@link #isDictionary()}
     */
    private EAbapObjectType(boolean isDictionary) {
        // This flag is kept separately from the static sets. TYPE is a dictionary type but is not
        // in DDIC_OBJECT_TYPES, and CLAS and INTF are in ALL_DDIC_DATA_TYPES but are not
        // dictionary types. Changing one does not update the other.
        this.isDictionary = isDictionary;
    }

    /**
     * Returns whether this is a dictionary object type.
     */
    public boolean isDictionary() {
        return isDictionary;
    }

    /** Returns the extension of the files the exporter writes for objects of this type. */
    public String getMelnevoExporterFileSuffix() {
        if (isDictionary) {
            return ".abap_ddic";
        }
        if (this == DDLS || this == DDLX || this == DCLS || this == SRVD || this == BDEF) {
            return ".abap_cds";
        }
        return ".abap";
    }
}
