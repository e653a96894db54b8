/*
 * Builds SQL text for the field-service data and runs it through InteractingWithDatabaseManager,
 * returning each result set as a JSONArray. Most methods join caller-supplied ids straight into a
 * fixed query. The offline-only methods instead take a SQL template from the application's
 * configuration object or a SpecialMode, fill its $...$ tokens with
 * SqlUtilities.replaceParameters, and return null unless the mode is MODE_OFFLINE. The spare-part
 * queries share private helpers that probe the schema through SqlUtilities.FieldExists and the
 * application's field LRU cache, and read the stock-check setting; together these decide which
 * columns, joins and filters go into the text.
 */
package gr.mivilin.field_serviceDBCommunication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import gr.mivilin.databasecommunication.InteractingWithDatabaseManager;
import gr.mivilin.databasecommunication.JSONArray;
import gr.mivilin.databasecommunication.SqlUtilities;
import gr.mivilin.extras.SharedPreferencesManager;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceClasses.SpecialMode;

/**
 * Static methods only, with no mutable state, so calls can come in any order; each query gets its
 * own FieldServiceDBCommunicationProperties built from the activity, which supplies the
 * online/offline mode and connection details.
 */
public class DatabaseFunctions {
    /**
     * Placeholder tokens, each used as the first element of a {token, value} pair given to
     * SqlUtilities.replaceParameters, which puts the value in place of the token in a template
     * query.
     */
    public static final String SLM_ID="$SLMID$";
    public static final String SCID="$SCID$";
    public static final String CUS_ID="$CUSID$";
    public static final String STI_ID="$STIID$";
    public static final String DAMAGE_RECORD_ID = "$DAMAGERECORDID$";
    
    /**
     * Returns leeid and ServiceCallTypeID for one service call. Because of the inner join, a call
     * whose cusid has no CUS row yields an empty array, just as an unknown scid does.
     */
    public static JSONArray getLEEID(Activity activity,String scid,ProgressDialog pBar){
        JSONArray jsonArray;
        // scid sits inside single quotes, so it is compared as a string literal and must not
        // contain a quote itself.
        jsonArray= InteractingWithDatabaseManager.executeQuery(activity,"select leeid, ServiceCallTypeID from tblServiceCalls inner join CUS on tblServiceCalls.cusid=CUS.cusid where tblServiceCalls.SCid='"+scid+"'", pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    
    /**
     * Returns the FAID column of the given service call; the array is empty when no call has that
     * SCid.
     */
    public static JSONArray getFAID(Activity activity,String scid,ProgressDialog pBar){
        JSONArray jsonArray;
        jsonArray= InteractingWithDatabaseManager.executeQuery(activity,"select tblServiceCalls.FAID as FAID from tblServiceCalls where tblServiceCalls.SCid='"+scid+"'", pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Looks up the category and model ids of one fixed asset; faid is quoted, as scid is above.
     */
    public static JSONArray getFACategoryIDAndFAModelID(Activity activity,String faid,ProgressDialog pBar){
        JSONArray jsonArray;
        jsonArray= InteractingWithDatabaseManager.executeQuery(activity,"select FACategoryID,FAModelID from tblFixedAssets where FAID='"+faid+"'", pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Reads the two flags of one damage record that allow spare parts and services, with no
     * default applied, so either value can come back null.
     */
    public static JSONArray getCheckAllowSparePartsAndServicesScreens(Activity activity,String damageRecordId,ProgressDialog pBar){
        JSONArray jsonArray;
        jsonArray= InteractingWithDatabaseManager.executeQuery(activity,"select DRAllowSpareparts, DRAllowServices from tblDamageRecords where DamageRecordId='"+damageRecordId+"'", pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Loads configuration rows that apply to this salesman id and type, together with the generic
     * rows. For slmId "5" and slmType 2 the text is: WHERE (slmid=5 OR slmid IS NULL) AND
     * (slmtype=2 OR slmtype IS NULL) ORDER BY slmid,slmtype. slmId is not quoted, so it must be
     * numeric text. The ordering keeps generic and specific rows for the same configcode in a
     * fixed order; the caller picks which one applies.
     */
    public static JSONArray getConfiguration(Activity activity, String slmId,int slmType,ProgressDialog pBar){
        JSONArray jsonArray;
        StringBuilder sb;
        sb=new StringBuilder();
        sb.append("SELECT configcode,configvalue,extraconfigvalue FROM Configuration ");
        sb.append("WHERE (slmid=").append(slmId).append(" OR slmid IS NULL) AND (");
        // With slmType -1 this OR branch is skipped and the group becomes "(slmtype IS NULL)", so
        // only rows with no type match.
        if (slmType!=-1) sb.append("slmtype=").append(slmType).append(" OR ");
        sb.append("slmtype IS NULL) ");
        sb.append("ORDER BY slmid,slmtype");
        jsonArray= InteractingWithDatabaseManager.executeQuery(activity,sb.toString(), pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Returns every service type as id and description, sorted by description for pick lists.
     */
    public static JSONArray getServicesTypes(Activity activity,ProgressDialog pBar){
        JSONArray jsonArray;
        jsonArray= InteractingWithDatabaseManager.executeQuery(activity,"select ServiceTypeId,ServiceTypeDescr from tblServicesTypes order by ServiceTypeDescr", pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Returns the distinct top-level categories (ctgidparent=0) of the spare parts linked to this
     * leeid and fixed-asset model. Both ids are joined in without quotes, so they must be numeric
     * text; a part listed more than once still gives one row per category.
     */
    public static JSONArray getSparePartsTypesWithLEEID(Activity activity,String leeid,String faModelId,ProgressDialog pBar){
        JSONArray jsonArray;
        jsonArray=InteractingWithDatabaseManager.executeQuery(activity,"select distinct CTG.ctgid,CTG.ctgdescr from CTG inner join STI on STI.ctgid=ctg.ctgid inner join tblSparepartsPerModelPerLeeNEW on tblSparepartsPerModelPerLeeNEW.stiid=STI.stiid where tblSparepartsPerModelPerLeeNEW.leeid="+leeid+" and tblSparepartsPerModelPerLeeNEW.FAModelID="+faModelId+" and ctgidparent=0 order by ctgdescr", pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Same as getSparePartsTypesWithLEEID, but with no leeid filter, so categories of parts linked
     * to the model under any leeid are returned.
     */
    public static JSONArray getSparePartsTypes(Activity activity,String faModelId,ProgressDialog pBar){
        JSONArray jsonArray;
        jsonArray=InteractingWithDatabaseManager.executeQuery(activity,"select distinct CTG.ctgid,CTG.ctgdescr from CTG inner join STI on STI.ctgid=ctg.ctgid inner join tblSparepartsPerModelPerLeeNEW on tblSparepartsPerModelPerLeeNEW.stiid=STI.stiid where  tblSparepartsPerModelPerLeeNEW.FAModelID="+faModelId+" and ctgidparent=0 order by ctgdescr", pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Returns the services already recorded on one damage record for one soid, in rows that have
     * not been given a Replid.
     */
    public static JSONArray getServices(Activity activity,String damageRecordId,String soid,ProgressDialog pBar) {
        JSONArray jsonArray;
        StringBuilder sb=new StringBuilder();
        // A null ServiceIsPrimary comes back as 0, so callers always get a number.
        sb.append("select ifnull(tblDamageRecordsDetail.ServiceIsPrimary,0) as ServiceIsPrimary,");
        sb.append("tblServices.ServiceID,tblServices.ServiceCode,tblServices.ServiceDescription,");
        sb.append("DamageRecordDetailID");
        // ServiceIsUnique is selected only when FieldExists finds the column, so rows have that
        // key only on schemas that have it and readers must allow for it to be missing. This probe
        // passes a null progress dialog.
        if (SqlUtilities.FieldExists("tblServices", "ServiceIsUnique", "0", "0","0", "0",  activity,null,((FieldServiceApp) activity.getApplication()).getDBFieldsLRUCache(),new FieldServiceDBCommunicationProperties(activity))) sb.append(",tblServices.ServiceIsUnique");
        sb.append(" from tblDamageRecordsDetail ");
        sb.append("inner join tblServices on tblDamageRecordsDetail.ServiceID=tblServices.ServiceID ");
        // Opens the quote that the next line closes; the two appends have to stay together for the
        // literal to be well formed.
        sb.append("where tblDamageRecordsDetail.DamageRecordID='").append(damageRecordId);
        // Only rows whose Replid is null are returned.
        sb.append("' and tblDamageRecordsDetail.Replid is null ");
        sb.append("and tblDamageRecordsDetail.SOID = '").append(soid).append("'");
        jsonArray = InteractingWithDatabaseManager.executeQuery(activity, sb.toString(), pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Returns the spare parts recorded on one damage record for one soid, with vehicle stock
     * figures when stock checking applies.
     */
    public static JSONArray getSpareParts(Activity activity,String damageRecordId,String soid,ProgressDialog pBar) {
        JSONArray jsonArray;
        StringBuilder sb=new StringBuilder();
        // Both checks run before any text is built, because one pair of flags controls both the
        // extra columns and the join below.
        boolean tblVehicleStockExists=checkIfTblVehicleStockExists(activity, pBar);
        boolean stockCheckNeeded=stockCheckNeeded(activity.getApplicationContext());
        sb.append("select qtya, maxqty, codcode, stiname, STI.stiid,DamageRecordDetailID, SpecialMode, DRBarcode, DRTechnicianComments ");
        // Stock on hand is LoadQty - SalesQty + FreshQty; for example load 10, sold 3, fresh 2
        // gives sparePartStock 9. These columns name tblVehicleStock, so they need the join added
        // under the same condition further down.
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(",(tblVehicleStock.LoadQty-tblVehicleStock.SalesQty+tblVehicleStock.FreshQty) as sparePartStock,tblVehicleStock.SalesQty,tblVehicleStock.VehicleStockID ");
        sb.append("from tblDamageRecordsDetail ");
        sb.append("inner join STI on tblDamageRecordsDetail.stiid=STI.stiid ");
        // As an inner join, this drops any recorded part with no tblVehicleStock row while stock
        // checking is on.
        if (tblVehicleStockExists && stockCheckNeeded) sb.append("inner join tblVehicleStock on tblVehicleStock.stiid=tblDamageRecordsDetail.stiid ");
        sb.append("where tblDamageRecordsDetail.DamageRecordID='").append(damageRecordId);
        sb.append("' and tblDamageRecordsDetail.Replid is null ");
        sb.append("and tblDamageRecordsDetail.SOID = '").append(soid).append("'");
        jsonArray = InteractingWithDatabaseManager.executeQuery(activity, sb.toString(), pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }

    /**
     * Returns each leeid that appears in tblServicesPerSCType, once.
     */
    public static JSONArray getAllLEEIDsFromTblServicesPerSCType(Activity activity, ProgressDialog pBar){
        JSONArray jsonArray;
        jsonArray = InteractingWithDatabaseManager.executeQuery(activity, "select distinct leeid from tblServicesPerSCType", pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Returns each leeid that appears in the spare-parts-per-model table, once.
     */
    public static JSONArray getAllLEEIDsFromTblSparePartsPerLee(Activity activity, ProgressDialog pBar){
        JSONArray jsonArray;
        jsonArray = InteractingWithDatabaseManager.executeQuery(activity, "select distinct leeid from tblSparepartsPerModelPerLeeNEW", pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Existence check: the result has one row if any spare-part mapping uses this leeid and is
     * empty otherwise. leeId is not quoted, so it must be numeric text.
     */
    public static JSONArray checkLEEIDsFromTblSparePartsPerLee(Activity activity,String leeId ,ProgressDialog pBar){
        JSONArray jsonArray;
        String sql = "Select leeid "+
        "from tblSparepartsPerModelPerLeeNEW "+
        "Where leeid=" + leeId + " "+
        "Limit 1";

        jsonArray = InteractingWithDatabaseManager.executeQuery(activity, sql, pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }

    /**
     * Reads whether this leeid has proprietary services; a null flag comes back as 0 under the
     * alias hasProprietary.
     */
    public static JSONArray getHaspropiertaryServicePerLee(Activity activity,String leeId ,ProgressDialog pBar){
        JSONArray jsonArray;
        String sql = "select ifnull(haspropietaryservices,0) as hasProprietary from lee "+
        "Where leeid =" + leeId;

        jsonArray = InteractingWithDatabaseManager.executeQuery(activity, sql, pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }

    /**
     * Lists the services allowed for a fixed-asset category, service-call type and service type,
     * sorted by description, picking either proprietary or generic services for the leeid.
     */
    public static JSONArray getServicesWithHasproprietary(Activity activity,String facategId,String leeid,String serviceTypeId,String params,ProgressDialog pBar,int hasproprietaryservice,String scTypeId){
        JSONArray jsonArray;
        StringBuilder sb = new StringBuilder();
        sb.append("Select  distinct tblServices.ServiceID, tblServices.ServiceCode, tblServices.ServiceDescription, tblServices.ServiceIsUnique ");
        sb.append("from tblServicesPerSCType ");
        sb.append("\tINNER JOIN tblServices ON tblServicesPerSCType.ServiceID = tblServices.ServiceID ");
        // The opening parenthesis groups the category, call-type and service-type filters; the
        // closing one is appended with serviceTypeId, which is the only one of the three in
        // quotes.
        sb.append("Where (tblServicesPerSCType.FACategid=").append(facategId);
        sb.append("\tand tblServicesPerSCType.SCTypeID=").append(scTypeId);
        sb.append("\tand tblServices.ServiceTypeID='").append(serviceTypeId).append("') ");
        // This " and " is always appended; the condition after it comes from the
        // hasproprietaryservice branches.
        sb.append(" and ") ;
        // With 1, only services mapped to this leeid and not marked generic (a null
        // ServiceIsGeneric counts as 0) are listed. With 0, only services mapped with a null leeid
        // and marked generic are listed.
        if(hasproprietaryservice==1){
            sb.append("tblServicesPerSCType.leeid=").append(leeid);
            sb.append(" and IFNULL(tblServices.ServiceIsGeneric, 0)=0 ") ;
        }
        else if(hasproprietaryservice==0) {
            sb.append("tblServicesPerSCType.leeid is null and IFNULL(tblServices.ServiceIsGeneric, 0)=1 ") ;
        }
        // params is appended as it stands after "not in", so it must already be a parenthesised
        // list such as "(3,7)"; with null, no services are excluded.
        if (params!=null) {
            sb.append(" and tblServices.ServiceID not in ").append(params);
        }
        sb.append(" Order by tblServices.ServiceDescription");
        jsonArray = InteractingWithDatabaseManager.executeQuery(activity, sb.toString(), pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Lists the spare parts available for one leeid, fixed-asset model and category, sorted by
     * name. Those already chosen can be left out through params.
     */
    public static JSONArray getSparePartsWithSelectedLeeIdAndSelectedCtgid(Activity activity,String leeid,String faModelId,String ctgid,String params,ProgressDialog pBar){
        JSONArray jsonArray;
        StringBuilder sb=new StringBuilder();
        boolean tblVehicleStockExists=checkIfTblVehicleStockExists(activity, pBar);
        boolean stockCheckNeeded=stockCheckNeeded(activity.getApplicationContext());
        // Three probes decide the text: whether the quantity columns exist, whether
        // tblVehicleStock exists, and whether the configuration asks for stock checks.
        boolean hasQtyColumns=checkIfQtyColumnsExist(activity, pBar);
        sb.append("select distinct STI.stiid,STI.stiname,STI.codcode,STI.factorycode,STI.SpecialMode, ");
        if (hasQtyColumns){
            // Gives the mapped maxQty, or 1 when it is null; finalminQty is worked out the same
            // way from minQty.
            sb.append("ifnull(ifnull(tblSparepartsPerModelPerLeeNEW.maxQty,tblSparepartsPerModelPerLeeNEW.maxQty),1) as maxQty,");
            sb.append("ifnull(ifnull(tblSparepartsPerModelPerLeeNEW.minQty,tblSparepartsPerModelPerLeeNEW.minQty),1) as finalminQty ");
        }else{
            // On schemas without the quantity columns, both aliases are the constant 1, so rows
            // keep the same keys and the stock filter can still compare against finalminQty.
            sb.append("1 as maxQty,");
            sb.append("1 as finalminQty ");
        }
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(",(tblVehicleStock.LoadQty-tblVehicleStock.SalesQty+tblVehicleStock.FreshQty) as sparePartStock,tblVehicleStock.SalesQty,tblVehicleStock.VehicleStockID ");
        sb.append("from STI inner join tblSparepartsPerModelPerLeeNEW on tblSparepartsPerModelPerLeeNEW.stiid=STI.stiid ");
        if (tblVehicleStockExists && stockCheckNeeded) sb.append("inner join tblVehicleStock on tblVehicleStock.stiid=STI.stiid ");
        // leeid, faModelId and ctgid are each compared as quoted literals, so the quotes opened
        // and closed across these three appends must stay balanced.
        sb.append("where tblSparepartsPerModelPerLeeNEW.leeid='").append(leeid);
        sb.append("' and tblSparepartsPerModelPerLeeNEW.FAModelID='").append(faModelId);
        sb.append("' and STI.ctgid='").append(ctgid).append("'");
        // Keeps a part only when its stock is positive, at least finalminQty, and not flagged
        // unloaded or deleted (nulls count as 0). For example, stock 9 with minQty 2 passes, but
        // stock 1 with minQty 2 is left out.
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(" and sparePartStock>0 and sparePartStock>=finalminQty and ifnull(tblVehicleStock.isUnloaded,0)=0 and ifnull(tblVehicleStock.isDeleted,0)=0 ");
        // Same exclusion list as in getServicesWithHasproprietary, but matched against STI.STIID.
        if (params!=null) {
            sb.append(" and STI.STIID not in ").append(params);
        }
        sb.append(" order by STI.stiname");
        jsonArray=InteractingWithDatabaseManager.executeQuery(activity,sb.toString(), pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }

    /**
     * Built like getSparePartsWithSelectedLeeIdAndSelectedCtgid, but the filter uses only leeid
     * and ctgid, so parts mapped to any FAModelID under that leeid are returned.
     */
    public static JSONArray getSparePartsWithSelectedLeeIdAndSelectedCtgidAndWithoutModel(Activity activity,String leeid,String faModelId,String ctgid,String params,ProgressDialog pBar){
        JSONArray jsonArray;
        StringBuilder sb=new StringBuilder();
        boolean tblVehicleStockExists=checkIfTblVehicleStockExists(activity, pBar);
        boolean stockCheckNeeded=stockCheckNeeded(activity.getApplicationContext());
        boolean hasQtyColumns=checkIfQtyColumnsExist(activity, pBar);
        sb.append("select distinct STI.stiid,STI.stiname,STI.codcode,STI.factorycode,STI.SpecialMode, ");
        if (hasQtyColumns){
            // A plain ifnull to 1 for each quantity; a null maxQty or minQty is read as 1.
            sb.append("ifnull(tblSparepartsPerModelPerLeeNEW.maxQty, 1) as maxQty,");
            sb.append("ifnull(tblSparepartsPerModelPerLeeNEW.minQty, 1) as finalminQty ");
        }else{
            sb.append("1 as maxQty,");
            sb.append("1 as finalminQty ");
        }
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(",(tblVehicleStock.LoadQty-tblVehicleStock.SalesQty+tblVehicleStock.FreshQty) as sparePartStock,tblVehicleStock.SalesQty,tblVehicleStock.VehicleStockID ");
        sb.append("from STI inner join tblSparepartsPerModelPerLeeNEW on tblSparepartsPerModelPerLeeNEW.stiid=STI.stiid ");
        if (tblVehicleStockExists && stockCheckNeeded) sb.append("inner join tblVehicleStock on tblVehicleStock.stiid=STI.stiid ");
        sb.append("where tblSparepartsPerModelPerLeeNEW.leeid='").append(leeid);
        sb.append("' and STI.ctgid='").append(ctgid).append("'");
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(" and sparePartStock>0 and sparePartStock>=finalminQty and ifnull(tblVehicleStock.isUnloaded,0)=0 and ifnull(tblVehicleStock.isDeleted,0)=0 ");
        if (params!=null) {
            sb.append(" and STI.STIID not in ").append(params);
        }
        sb.append(" order by STI.stiname");
        jsonArray=InteractingWithDatabaseManager.executeQuery(activity,sb.toString(), pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Lists the parts mapped to this leeid and model in every category, with the same quantity,
     * stock and exclusion rules as the category-specific query.
     */
    public static JSONArray getSparePartsWithSelectedLeeId(Activity activity,String leeid,String faModelId,String params,ProgressDialog pBar){
        JSONArray jsonArray;
        StringBuilder sb=new StringBuilder();
        boolean tblVehicleStockExists=checkIfTblVehicleStockExists(activity, pBar);
        boolean stockCheckNeeded=stockCheckNeeded(activity.getApplicationContext());
        boolean hasQtyColumns=checkIfQtyColumnsExist(activity, pBar);
        sb.append("select distinct STI.stiid,STI.stiname,STI.codcode,STI.factorycode,STI.SpecialMode, ");
        if (hasQtyColumns){
            sb.append("ifnull(ifnull(tblSparepartsPerModelPerLeeNEW.maxQty,tblSparepartsPerModelPerLeeNEW.maxQty),1) as maxQty,");
            sb.append("ifnull(ifnull(tblSparepartsPerModelPerLeeNEW.minQty,tblSparepartsPerModelPerLeeNEW.minQty),1) as finalminQty ");
        }else{
            sb.append("1 as maxQty,");
            sb.append("1 as finalminQty ");
        }
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(",(tblVehicleStock.LoadQty-tblVehicleStock.SalesQty+tblVehicleStock.FreshQty) as sparePartStock,tblVehicleStock.SalesQty,tblVehicleStock.VehicleStockID ");
        sb.append("from STI inner join tblSparepartsPerModelPerLeeNEW on tblSparepartsPerModelPerLeeNEW.stiid=STI.stiid ");
        if (tblVehicleStockExists && stockCheckNeeded) sb.append("inner join tblVehicleStock on tblVehicleStock.stiid=STI.stiid ");
        sb.append("where tblSparepartsPerModelPerLeeNEW.leeid='").append(leeid);
        sb.append("' and tblSparepartsPerModelPerLeeNEW.FAModelID='").append(faModelId);
        // Closes the quote around faModelId; no category condition follows.
        sb.append("'");
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(" and sparePartStock>0 and sparePartStock>=finalminQty and ifnull(tblVehicleStock.isUnloaded,0)=0 and ifnull(tblVehicleStock.isDeleted,0)=0 ");
        if (params!=null) {
            sb.append(" and STI.STIID not in ").append(params);
        }
        sb.append(" order by STI.stiname");
        jsonArray=InteractingWithDatabaseManager.executeQuery(activity,sb.toString(), pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }

    /**
     * Lists the parts mapped to this leeid for any model and any category, under the same stock
     * and exclusion rules.
     */
    public static JSONArray getSparePartsWithSelectedLeeIdAndWithoutModel(Activity activity,String leeid,String params,ProgressDialog pBar){
        JSONArray jsonArray;
        StringBuilder sb=new StringBuilder();
        boolean tblVehicleStockExists=checkIfTblVehicleStockExists(activity, pBar);
        boolean stockCheckNeeded=stockCheckNeeded(activity.getApplicationContext());
        boolean hasQtyColumns=checkIfQtyColumnsExist(activity, pBar);
        sb.append("select distinct STI.stiid,STI.stiname,STI.codcode,STI.factorycode,STI.SpecialMode, ");
        if (hasQtyColumns){
            sb.append("ifnull(tblSparepartsPerModelPerLeeNEW.maxQty ,1) as maxQty,");
            sb.append("ifnull(tblSparepartsPerModelPerLeeNEW.minQty ,1) as finalminQty ");
        }else{
            sb.append("1 as maxQty,");
            sb.append("1 as finalminQty ");
        }
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(",(tblVehicleStock.LoadQty-tblVehicleStock.SalesQty+tblVehicleStock.FreshQty) as sparePartStock,tblVehicleStock.SalesQty,tblVehicleStock.VehicleStockID ");
        sb.append("from STI inner join tblSparepartsPerModelPerLeeNEW on tblSparepartsPerModelPerLeeNEW.stiid=STI.stiid ");
        if (tblVehicleStockExists && stockCheckNeeded) sb.append("inner join tblVehicleStock on tblVehicleStock.stiid=STI.stiid ");
        sb.append("where tblSparepartsPerModelPerLeeNEW.leeid='").append(leeid);
        // Closes the quote around leeid, which is the only WHERE condition before the optional
        // stock and exclusion filters.
        sb.append("'");
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(" and sparePartStock>0 and sparePartStock>=finalminQty and ifnull(tblVehicleStock.isUnloaded,0)=0 and ifnull(tblVehicleStock.isDeleted,0)=0 ");
        if (params!=null) {
            sb.append(" and STI.STIID not in ").append(params);
        }
        sb.append(" order by STI.stiname");
        jsonArray=InteractingWithDatabaseManager.executeQuery(activity,sb.toString(), pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }

    /**
     * True only when both maxQty and minQty exist in tblSparepartsPerModelPerLeeNEW; if minQty is
     * missing, the queries fall back to the constant 1 for both. The && means the second probe
     * runs only when maxQty is found.
     */
    private static boolean checkIfQtyColumnsExist(Activity activity,ProgressDialog pBar){
        return SqlUtilities.FieldExists("tblSparepartsPerModelPerLeeNEW", "maxQty", "0", "0","0", "0",  activity,pBar,((FieldServiceApp) activity.getApplication()).getDBFieldsLRUCache(),new FieldServiceDBCommunicationProperties(activity))
                && SqlUtilities.FieldExists("tblSparepartsPerModelPerLeeNEW", "minQty", "0", "0","0", "0",  activity,pBar,((FieldServiceApp) activity.getApplication()).getDBFieldsLRUCache(),new FieldServiceDBCommunicationProperties(activity));
    }

    /**
     * Checks for tblVehicleStock by probing its VehicleStockID column through the same cached
     * FieldExists lookup.
     */
    private static boolean checkIfTblVehicleStockExists(Activity activity,ProgressDialog pBar){
        return SqlUtilities.FieldExists("tblVehicleStock", "VehicleStockID", "0", "0","0", "0",  activity,pBar,((FieldServiceApp) activity.getApplication()).getDBFieldsLRUCache(),new FieldServiceDBCommunicationProperties(activity));
    }
    
    /**
     * Lists parts for one model and category under any leeid, with the same quantity defaults,
     * stock filter and exclusions as the leeid variants.
     */
    public static JSONArray getSparePartsWithoutSelectedLeeIdAndSelectedCtgid(Activity activity,String faModelId,String ctgid,String params,ProgressDialog pBar){
        JSONArray jsonArray;
        StringBuilder sb=new StringBuilder();
        boolean tblVehicleStockExists=checkIfTblVehicleStockExists(activity, pBar);
        boolean stockCheckNeeded=stockCheckNeeded(activity.getApplicationContext());
        boolean hasQtyColumns=checkIfQtyColumnsExist(activity, pBar);
        sb.append("select distinct STI.stiid,STI.stiname,STI.codcode,STI.factorycode,STI.SpecialMode, ");
        if (hasQtyColumns){
            sb.append("ifnull(tblSparepartsPerModelPerLeeNEW.maxQty,1) as maxQty,");
            sb.append("ifnull(tblSparepartsPerModelPerLeeNEW.minQty,1) as finalminQty ");
        }else{
            sb.append("1 as maxQty,");
            sb.append("1 as finalminQty ");
        }
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(",(tblVehicleStock.LoadQty-tblVehicleStock.SalesQty+tblVehicleStock.FreshQty) as sparePartStock,tblVehicleStock.SalesQty,tblVehicleStock.VehicleStockID ");
        sb.append("from STI inner join tblSparepartsPerModelPerLeeNEW on tblSparepartsPerModelPerLeeNEW.stiid=STI.stiid ");
        if (tblVehicleStockExists && stockCheckNeeded) sb.append("inner join tblVehicleStock on tblVehicleStock.stiid=STI.stiid ");
        sb.append("where tblSparepartsPerModelPerLeeNEW.FAModelID='").append(faModelId);
        sb.append("' and STI.ctgid='").append(ctgid).append("'");
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(" and sparePartStock>0 and sparePartStock>=finalminQty and ifnull(tblVehicleStock.isUnloaded,0)=0 and ifnull(tblVehicleStock.isDeleted,0)=0 ");
        if (params!=null) {
            sb.append(" and STI.STIID not in ").append(params);
        }
        sb.append(" order by STI.stiname");
        jsonArray=InteractingWithDatabaseManager.executeQuery(activity,sb.toString(), pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Lists parts for one model across every leeid and category, sorted by name, with the same
     * optional stock filter and exclusion list.
     */
    public static JSONArray getSparePartsWithoutSelectedLeeId(Activity activity,String faModelId,String params,ProgressDialog pBar){
        JSONArray jsonArray;
        StringBuilder sb=new StringBuilder();
        boolean tblVehicleStockExists=checkIfTblVehicleStockExists(activity, pBar);
        boolean stockCheckNeeded=stockCheckNeeded(activity.getApplicationContext());
        boolean hasQtyColumns=checkIfQtyColumnsExist(activity, pBar);
        sb.append("select distinct STI.stiid,STI.stiname,STI.codcode,STI.factorycode,STI.SpecialMode, ");
        if (hasQtyColumns){
            sb.append("ifnull(tblSparepartsPerModelPerLeeNEW.maxQty,1) as maxQty,");
            sb.append("ifnull(tblSparepartsPerModelPerLeeNEW.minQty,1) as finalminQty ");
        }else{
            sb.append("1 as maxQty,");
            sb.append("1 as finalminQty ");
        }
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(",(tblVehicleStock.LoadQty-tblVehicleStock.SalesQty+tblVehicleStock.FreshQty) as sparePartStock,tblVehicleStock.SalesQty,tblVehicleStock.VehicleStockID ");
        sb.append("from STI inner join tblSparepartsPerModelPerLeeNEW on tblSparepartsPerModelPerLeeNEW.stiid=STI.stiid ");
        if (tblVehicleStockExists && stockCheckNeeded) sb.append("inner join tblVehicleStock on tblVehicleStock.stiid=STI.stiid ");
        sb.append("where tblSparepartsPerModelPerLeeNEW.FAModelID='").append(faModelId);
        // Closes the quote around faModelId, which is the only fixed condition here.
        sb.append("'");
        if (tblVehicleStockExists && stockCheckNeeded) sb.append(" and sparePartStock>0 and sparePartStock>=finalminQty and ifnull(tblVehicleStock.isUnloaded,0)=0 and ifnull(tblVehicleStock.isDeleted,0)=0 ");
        if (params!=null){
            sb.append(" and STI.STIID not in ").append(params);
        }
        sb.append(" order by STI.stiname");
        jsonArray=InteractingWithDatabaseManager.executeQuery(activity,sb.toString(), pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Fills the configured editable-info template with the damage record id and runs it. Outside
     * offline mode it returns null without querying, so callers must handle null as well as an
     * empty array.
     */
    public static JSONArray getDamageRecordsDetail(Activity activity,String damageRecordId,ProgressDialog pBar) {
        JSONArray jsonArray=null;
        FieldServiceDBCommunicationProperties prop=new FieldServiceDBCommunicationProperties(activity);
        // only available in offline mode (2)
        if (prop.getOfflineOnlineMode()==SharedPreferencesManager.MODE_OFFLINE) {
            // The SQL text comes from the configuration object rather than being built here; only
            // the DAMAGE_RECORD_ID token is replaced.
            String sql = ((FieldServiceApp) activity.getApplication()).getConfigurationObject().getSqlOffGetDamageRecordsEditableInfo();
            sql=SqlUtilities.replaceParameters(activity, sql,new String[][]{{DAMAGE_RECORD_ID,damageRecordId}},prop);
            jsonArray = InteractingWithDatabaseManager.executeQuery(activity, sql, pBar,prop);
        }
        return jsonArray;
    }
    
    /**
     * Runs the caller's SQL exactly as given, with no token replacement and whatever the mode is.
     */
    public static JSONArray getPickListForFieldTypeSQL(Activity activity,String sql,ProgressDialog pBar) {
        JSONArray jsonArray;
        jsonArray = InteractingWithDatabaseManager.executeQuery(activity,sql, pBar,new FieldServiceDBCommunicationProperties(activity));
        return jsonArray;
    }
    
    /**
     * Offline-only like getDamageRecordsDetail and null otherwise. Here the template may use three
     * tokens: the damage record id from the argument, and the salesman id and service-call id
     * taken from the application object at call time.
     */
    public static JSONArray getdamageRecordsInfo(Activity activity,ProgressDialog pBar,String damageRecordId){
        JSONArray jsonArray=null;
        FieldServiceDBCommunicationProperties prop=new FieldServiceDBCommunicationProperties(activity);
        if (prop.getOfflineOnlineMode()==SharedPreferencesManager.MODE_OFFLINE) {
            String sql = ((FieldServiceApp) activity.getApplication()).getConfigurationObject().getSqlOffGetDamageRecordsInfo();
            sql=SqlUtilities.replaceParameters(activity,sql,new String[][]{{DAMAGE_RECORD_ID,damageRecordId},{SLM_ID,((FieldServiceApp) activity.getApplication()).getSlmId()},{SCID,((FieldServiceApp) activity.getApplication()).getScid()}},prop);
            jsonArray = InteractingWithDatabaseManager.executeQuery(activity, sql, pBar,prop);
        }
        return jsonArray;
    }

    /**
     * Runs the offline query held by the SpecialMode, with no progress dialog, and returns null
     * when not offline. The damage record id, salesman id and service-call id all come from the
     * application object, so they must be set there before this is called.
     */
    public static JSONArray retrieveItemSpecialModeInfo(Activity activity,SpecialMode spm){
        JSONArray jsonArray=null;
        FieldServiceDBCommunicationProperties prop=new FieldServiceDBCommunicationProperties(activity);
        if (prop.getOfflineOnlineMode()==SharedPreferencesManager.MODE_OFFLINE) {
            String sql = spm.getOfflineQuery();
            sql = SqlUtilities.replaceParameters(activity, sql, new String[][]{{DAMAGE_RECORD_ID, ((FieldServiceApp) activity.getApplication()).getDamageRecordId()}, {SLM_ID, ((FieldServiceApp) activity.getApplication()).getSlmId()}, {SCID, ((FieldServiceApp) activity.getApplication()).getScid()}}, prop);
            jsonArray = InteractingWithDatabaseManager.executeQueryWithoutProgressDialog(activity, sql, prop);
        }
        return jsonArray;
    }

    /**
     * Stock checks apply only when the configuration value is exactly 1; any other value turns off
     * the stock columns, join and filter in the spare-part queries. The cast assumes the
     * application context is a FieldServiceApp.
     */
    private static boolean stockCheckNeeded(Context context){
        return ((FieldServiceApp)context.getApplicationContext()).getConfigurationObject().getCheckStockInFieldService()==1;
    }
    
    /**
     * Runs the caller's SQL as given, without a progress dialog, only in offline mode; in any
     * other mode it returns null without running anything.
     */
    public static JSONArray checkForEditMode(Activity activity,String sql) {
        JSONArray jsonArray=null;
        FieldServiceDBCommunicationProperties prop=new FieldServiceDBCommunicationProperties(activity);
        if (prop.getOfflineOnlineMode()==SharedPreferencesManager.MODE_OFFLINE){
            jsonArray = InteractingWithDatabaseManager.executeQueryWithoutProgressDialog(activity, sql, prop);
        }
        return jsonArray;
    }
}
