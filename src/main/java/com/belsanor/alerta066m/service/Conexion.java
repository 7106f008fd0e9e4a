/*
 * Wraps one SQLite database file for the app. conectar copies the database bundled in the assets
 * into the app's database folder when none exists yet, then opens it through Alerta066DB and keeps
 * the handle in db. Most SQL on db goes through the update and select helpers, which lock on that
 * handle; the other methods read and write users, the company profile, locations, parameters and
 * extortion numbers on top of them. Some tables are created on demand with CREATE TABLE IF NOT
 * EXISTS. conectar must run before any other method, since db is null until then.
 */
package com.belsanor.alerta066m.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanor.alerta066m.Util;
import com.belsanor.alerta066m.db.Alerta066DB;
import com.belsanor.alerta066m.entidades.Empresa;
import com.belsanor.alerta066m.entidades.NumeroExtorsion;
import com.belsanor.alerta066m.entidades.UsuarioMovilBasico;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Conexion {

    /**
     * Used for the database path, the asset stream and the list of existing databases.
     */
    private Context context;
    /**
     * Both stay null until conectar runs and are closed together by desconectar.
     */
    private Alerta066DB alertaBDH = null;
    private SQLiteDatabase db = null;

    public Conexion(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when openDB hands back a non-null handle; a failed asset copy is only
     * printed, so opening still goes ahead.
     */
    public boolean conectar() {
        boolean boolConexion = false;
        // Folder that holds the app's databases, with a trailing slash so file names can be
        // appended directly.
        String db_path = context.getDatabasePath("DBAlerta066.db").getParent() + "/";
        boolean bdexiste = false;
        String nameDB = "DBAlerta066.db";

        // bdexiste becomes true only on an exact name match among the app's private databases.
        for(String nombre : context.databaseList()){
            System.out.println("DB: "+ nombre);
            if(nombre.equals(nameDB))
                bdexiste=true;
        }

        // first run: copy the bundled DB from the assets
        if(bdexiste == false) {
            try{
                InputStream inputStream = context.getAssets().open("DBAlerta066.db");
                File f = new File(db_path);
                // On a first run the databases folder may not exist yet, and FileOutputStream
                // cannot create missing parent folders.
                if(!f.exists())
                    f.mkdirs();
                OutputStream outputStream = new FileOutputStream(db_path+"DBAlerta066.db");
                byte[] buffer = new byte[1024];
                int length;
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
            }catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Util.DB_VERSION is passed to the helper, while the file itself is opened by its full
        // path.
        alertaBDH = new Alerta066DB(context, "DBAlerta066.db", null, Util.DB_VERSION);
        db = alertaBDH.openDB(db_path+"DBAlerta066.db");
        if (db != null)
            boolConexion = true;
        return boolConexion;
    }

    /**
     * Call only after conectar; both fields are null before it.
     */
    public void desconectar() {
        db.close();
        alertaBDH.close();
    }

    /**
     * Loads NumerosExtorsion only when the table is missing from the app database. It copies the
     * asset to a temporary database, reads every row from it, writes them through
     * setNumerosExtorsion, sets NUM_EXTOR_VERSION to "1" and removes the temporary file.
     */
    public void importNumerosExtorsion(){

        // check DB is opened
        synchronized (db) {
            // With a closed handle the import is skipped and the table stays missing.
            if (!db.isOpen()) {
                Util.printDebugLog("***** DB is closed !!");
                return;
            }
        }

        // check if table exists, so not necessary to import DB again
        if(!isTableExists("NumerosExtorsion")) {

            Util.printDebugLog("***** start import Extortion Numbers *****");

            String db_path = context.getDatabasePath("DBAlerta066.db").getParent() + "/";
            String tempDB = "DBAlerta066_temp.db";

            // copy the bundled DB to a temporary file
            try {
                Util.printDebugLog("***** creating DB ["+ tempDB +"] *****");
                InputStream inputStream = context.getAssets().open("DBAlerta066.db");
                // A separate temporary file keeps this copy apart from the app database, which is
                // open at this point.
                OutputStream outputStream = new FileOutputStream(db_path + tempDB);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                Util.printDebugLog("***** DB["+ tempDB +"] creada exitosamente DBs COUNT: "+ context.databaseList().length +" *****");
            } catch (IOException e) {
                e.printStackTrace();
                // No import from a missing or partial copy; the table stays missing, so the next
                // start tries again.
                return;
            }

            // read temporary DB( NumerosExtorsion, NUMERO, DELITO )

            Alerta066DB alertaTemp = new Alerta066DB(context, tempDB, null, Util.DB_VERSION);
            SQLiteDatabase dbTemp = alertaTemp.openDB(db_path + tempDB);

            if (dbTemp.isOpen()) {

                Util.printDebugLog("***** DB TEMP openned *****");

                // execute query
                Cursor c = dbTemp.rawQuery("SELECT _id, NUMERO, DELITO FROM NumerosExtorsion", null);
                Util.printDebugLog("***** Numbers to import: " + c.getCount() + " *****");

                // iterate numbers to import in local DB
                if( c != null && c.getCount() > 0) {

                    ArrayList<NumeroExtorsion> numbers = new ArrayList<>();

                    // Each row keeps its _id, number and crime text from the asset, so ids match
                    // the bundled data.
                    while ( c.moveToNext() ) {
                        numbers.add( new NumeroExtorsion(c.getInt(0), c.getString(1), c.getString(2)) );
                    }

                    // insert numbers in App DB
                    setNumerosExtorsion(numbers);

                }
                c.close();

                // has imported, so we set version
                setParametro( Util.Parametro.NUM_EXTOR_VERSION.name(), "1" );

                // clean
                dbTemp.close();
                alertaTemp.close();

            }

            // Runs whether or not the temporary database opened; deleteDatabase also removes its
            // journal files.
            context.deleteDatabase(tempDB);

            Util.printDebugLog("***** stop import Extortion Numbers, DBs COUNT: "+ context.databaseList().length +" *****");
        }

    }

    /**
     * Any sqlite_master row whose tbl_name matches counts as found, including an index or trigger
     * on that table. The name is placed inside single quotes in the SQL text, so it must not
     * contain one.
     */
    public boolean isTableExists(String nameTable){

        boolean success = false;

        Cursor cursor = select("SELECT DISTINCT TBL_NAME FROM SQLITE_MASTER WHERE TBL_NAME = '" + nameTable + "'");
        if( cursor != null ){
            if( cursor.getCount() > 0 ) {
                success = true;
            }
            cursor.close();
        }

        return success;

    }

    /**
     * Locking on db lets only one thread at a time run SQL through these helpers.
     */
    public void update(String sql) {
        synchronized (db) {
            db.execSQL(sql);
        }
    }

    // executes a statement with bound arguments
    private void update(String sql, Object[] args) {
        synchronized (db) {
            db.execSQL(sql, args);
        }
    }

    /**
     * The lock covers only the rawQuery call; reading the returned cursor happens outside it, and
     * the caller must close it.
     */
    public Cursor select(String sql) {
        synchronized (db) {
            return db.rawQuery(sql, null);
        }
    }

    // runs a query with bound arguments
    private Cursor select(String sql, String[] args) {
        synchronized (db) {
            return db.rawQuery(sql, args);
        }
    }

    /**
     * Empties contacts, profile, users and the company profile; the tables themselves stay.
     */
    public void cleanDB() {
        String sql = "DELETE FROM ContactosAlerta066";
        update(sql);
        sql = "DELETE FROM PerfilAlerta066";
        update(sql);
        sql = "DELETE FROM Usuarios";
        update(sql);
        deleteEmpresa();
    }

    /**
     * The table is created first so the DELETE does not fail when PerfilEmpresa was never made.
     */
    public void deleteEmpresa() {
        crearTablaSiNoExiste("EMPRESA");
        String sql = "DELETE FROM PerfilEmpresa";
        update(sql);
    }

    /**
     * Reads only the first row of Usuarios; with no rows the returned object keeps whatever
     * defaults UsuarioMovilBasico has.
     */
    public UsuarioMovilBasico getUsuarioConectadoDB() {
        UsuarioMovilBasico usuario = new UsuarioMovilBasico();
        String sql = "SELECT _id, nombre, aPaterno, telefono FROM Usuarios";

        Cursor c = select(sql);
        if (c.moveToNext()) {
            usuario.setIdUsuario(c.getInt(0));
            usuario.setNombre(c.getString(1));
            usuario.setaPaterno(c.getString(2));
            usuario.setTelefono(c.getString(3));
        }
        c.close();
        return usuario;
    }

    /**
     * Dropping and recreating gives PerfilEmpresa the column list in crearTablaSiNoExiste, and
     * discards any stored company data.
     */
    public void fixPerfilEmpresa() {
        String sql = "DROP TABLE IF EXISTS PerfilEmpresa";
        update(sql);
        crearTablaSiNoExiste("EMPRESA");
    }

    public Empresa getPerfilEmpresa() {
        crearTablaSiNoExiste("EMPRESA");
        Empresa empresa = new Empresa();
        // Column order here fixes the getter indexes below, 0 for _id through 12 for AUTORIZACION.
        String sql = "SELECT _id, RAZONSOCIAL, DOMICILIO, RFC, NOEXT, NOINT, CALLE1, CALLE2, TEL1, TEL2, TIPOPERSONA, MUNICIPIO, AUTORIZACION FROM PerfilEmpresa";

        Cursor c = select(sql);
        if (c.moveToNext()) {
            empresa.setIdEmpresa(c.getInt(0));
            empresa.setRazonSocial(c.getString(1));
            empresa.setDomicilio(c.getString(2));
            empresa.setRfc(c.getString(3));
            empresa.setNoExt(c.getString(4));
            empresa.setNoInt(c.getString(5));
            empresa.setCalle1(c.getString(6));
            empresa.setCalle2(c.getString(7));
            empresa.setTel1(c.getString(8));
            empresa.setTel2(c.getString(9));
            empresa.setTipoPersona(c.getString(10));
            empresa.setMunicipio(c.getInt(11));
            empresa.setAutorizacion(c.getString(12));
        }
        c.close();
        return empresa;
    }

    /**
     * Delete then insert keeps at most one company row.
     */
    public void setPerfilEmpresa(Empresa empresa) {
        crearTablaSiNoExiste("EMPRESA");
        //Borrar registros
        String sql = "DELETE FROM PerfilEmpresa";
        update(sql);
        //Insertar Registro
        sql = "INSERT INTO PerfilEmpresa (_id, RAZONSOCIAL, DOMICILIO, RFC, NOEXT, NOINT, CALLE1, CALLE2, TEL1, TEL2, TIPOPERSONA, MUNICIPIO, AUTORIZACION) VALUES ";
        sql += "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        // The thirteen values follow the column order of the INSERT; MUNICIPIO and _id are passed
        // as numbers, the rest as text.
        update(sql, new Object[]{
                empresa.getIdEmpresa(), String.valueOf(empresa.getRazonSocial()), String.valueOf(empresa.getDomicilio()),
                String.valueOf(empresa.getRfc()), String.valueOf(empresa.getNoExt()), String.valueOf(empresa.getNoInt()),
                String.valueOf(empresa.getCalle1()), String.valueOf(empresa.getCalle2()), String.valueOf(empresa.getTel1()),
                String.valueOf(empresa.getTel2()), String.valueOf(empresa.getTipoPersona()), empresa.getMunicipio(),
                String.valueOf(empresa.getAutorizacion())});
    }

    public String getTelefonoConectado() {
        String tel = "";
        // Uses the id returned by Util.getUsuarioConectado; "" is returned when no row has that
        // id.
        String sql = "SELECT telefono FROM Usuarios WHERE _id = " + Util.getUsuarioConectado(context);
        Cursor c = select(sql);
        if (c.moveToNext()) {
            tel = c.getString(0);
        }
        c.close();
        return tel;
    }

    /**
     * Joins the first row's nombre and aPaterno with one space, e.g. "A" and "B" give "A B"; ""
     * when Usuarios is empty.
     */
    public String getNombreUsuarioConectado() {
        String nombre = "";
        String sql = "SELECT nombre, aPaterno FROM Usuarios";
        Cursor c = select(sql);
        if (c.moveToNext()) {
            nombre = c.getString(0) + " " + c.getString(1);
        }
        c.close();
        return nombre;
    }


    /**
     * Returns MAX(_id)+1, e.g. ids 3 and 7 give 8. On an empty table MAX is NULL, getInt reads it
     * as 0, and the result is 1.
     */
    public int getNextId(String tabla) {
        int r = 1;
        Cursor c = select("SELECT Max(_id) as nextId FROM " + tabla);
        if(c.moveToNext()) {
            r = 1+c.getInt(0);
        }
        c.close();
        return r;
    }

    /**
     * True when at least one row in tabla has that id.
     */
    public boolean existeId(int id, String tabla) {
        boolean r = false;
        Cursor c = select("SELECT _id FROM " + tabla + " WHERE _id = " + id);
        if (c.moveToNext()) {
            r = true;
        }
        c.close();
        return r;
    }

    /**
     * count(*) always yields one row, so 0 is returned for an empty table.
     */
    public int getTableCount(String tabla) {
        int r = 0;
        Cursor c = select("SELECT count(*) FROM " + tabla);
        if(c.moveToNext()) {
            r = c.getInt(0);
        }
        c.close();
        return r;
    }

    public void eliminarContacto(int idContacto) {
        String sql = "DELETE FROM ContactosAlerta066 WHERE _id = " + idContacto;
        update(sql);
    }

    /**
     * The id comes from getNextId, and latitude, longitude, provider and time are all stored as
     * quoted text, e.g. 19.43 becomes '19.43'.
     */
    public void agregarUbicacion(double lat, double lng, String prov, String fechaHora) {
        String sql = "INSERT INTO ubicaciones (_id, latitud, longitud, proveedor, fechahora) VALUES (" + getNextId("ubicaciones") + ", '"+lat+"', '"+lng+"', '"+prov+"', '"+fechaHora+"')";
        update(sql);
    }

    /**
     * After creating the table, more than 20 rows clears it completely: 21 rows leave 0, while 20
     * rows are kept.
     */
    public void crearTablaUbicacionesSiNoExiste() {
        String sql = "CREATE TABLE IF NOT EXISTS ubicaciones (_id INTEGER, latitud TEXT, longitud TEXT, proveedor TEXT, fechahora TEXT)";
        update(sql);
        Cursor c = select("SELECT count(*) FROM ubicaciones");
        if(c.moveToNext()) {
            if(c.getInt(0)>20) {
                sql = "DELETE FROM ubicaciones";
                update(sql);
            }
        }
        c.close();
    }

    /**
     * Maps a name, ignoring case, to one CREATE statement: "PARAMETROS" makes CustomParametros,
     * "EMPRESA" makes PerfilEmpresa, "NumerosExtorsion" keeps its name; any other name does
     * nothing.
     */
    public void crearTablaSiNoExiste(String tableName){
        if( tableName.equalsIgnoreCase("PARAMETROS") ){
            String sql = "CREATE TABLE IF NOT EXISTS CustomParametros (_id INTEGER, nombre TEXT, valor TEXT)";
            update(sql);
        }else if( tableName.equalsIgnoreCase("NumerosExtorsion") ){
            String sql = "CREATE TABLE IF NOT EXISTS NumerosExtorsion (_id INTEGER, NUMERO TEXT, DELITO TEXT)";
            update(sql);
        }else if( tableName.equalsIgnoreCase("EMPRESA") ){
            String sql = "CREATE TABLE IF NOT EXISTS PerfilEmpresa (_id INTEGER, RAZONSOCIAL TEXT, DOMICILIO TEXT, RFC TEXT, NOEXT TEXT, NOINT TEXT, CALLE1 TEXT, CALLE2 TEXT, TEL1 TEXT, TEL2 TEXT, TIPOPERSONA TEXT, MUNICIPIO INTEGER, AUTORIZACION TEXT)";
            update(sql);
        }
    }

    /**
     * A null nombre is looked up as the text "null", since String.valueOf turns null into that
     * string.
     */
    public boolean existeParametro(String nombre) {
        boolean r = false;
        crearTablaSiNoExiste("PARAMETROS");
        Cursor c = select("SELECT _id FROM CustomParametros WHERE NOMBRE = ?", new String[]{String.valueOf(nombre)});
        if (c.moveToNext()) {
            r = true;
        }
        c.close();
        return r;
    }

    /**
     * Returns "" when the parameter has no row, keyed by the enum constant's name.
     */
    private String getParametro(Util.Parametro parametro) {
        String r = "";
        crearTablaSiNoExiste("PARAMETROS");
        Cursor c = select("SELECT valor FROM CustomParametros WHERE nombre = ?", new String[]{parametro.name()});
        if (c.moveToNext()) {
            r = c.getString(0);
        }
        c.close();
        return r;
    }

    /**
     * Blank or whitespace-only values count as unset, e.g. a stored "  " returns valor_default.
     */
    public String getParametro(Util.Parametro parametro, String valor_default) {
        String r = getParametro(parametro);
        if (r.trim().length() == 0) {
            r = valor_default;
        }
        return r;
    }

    /**
     * Updates the row found by name, or inserts a new row with the next id; both branches close
     * the cursor before writing.
     */
    public void setParametro(String parametro, String valor) {
        crearTablaSiNoExiste("PARAMETROS");
        //si existe el parametro solamente actualiza
        Cursor c = select("SELECT _id FROM CustomParametros WHERE nombre = ?", new String[]{String.valueOf(parametro)});
        if (c.moveToNext()) {
            int idParametro = c.getInt(0);
            c.close();
            String sql = "UPDATE CustomParametros SET valor = ? WHERE _id = " + idParametro;
            update(sql, new Object[]{String.valueOf(valor)});
        } else {
            //si no existe el parametro lo guarda
            c.close();
            String sql = "INSERT INTO CustomParametros (_id, nombre, valor) VALUES (" + getNextId("CustomParametros") +
                    ", ?, ?)";
            update(sql, new Object[]{String.valueOf(parametro), String.valueOf(valor)});
        }

    }

    // DB TABLE( NumerosExtorsion, NUMERO, DELITO )
    public void agregarNumeroExtorsion(NumeroExtorsion item){

        // An id of 0 means none assigned yet, so the next free id is taken, and the item is
        // updated to hold it.
        if( item.getIdNumero() == 0 ){
            item.setIdNumero( getNextId("NumerosExtorsion") );
        }

        String sql = "INSERT INTO NumerosExtorsion (_id, NUMERO, DELITO) VALUES (?, ?, ?)";
        update(sql, new Object[]{item.getIdNumero(), String.valueOf(item.getNumero()), String.valueOf(item.getDelito())});
        // Each call runs an extra count query just for this log line.
        Util.printDebugLog("Numero de Extorsion agregado, actualmente hay: "+ getTableCount("NumerosExtorsion"));
    }

    /**
     * Replaces every row with the given list. The DELETE runs before the transaction and commits
     * on its own, while all inserts share one transaction.
     */
    public void setNumerosExtorsion( ArrayList<NumeroExtorsion> numeros ) {

        crearTablaSiNoExiste("NumerosExtorsion");

        //Borrar registros
        String sql = "DELETE FROM NumerosExtorsion";
        update(sql);

        // update locks the same monitor again from inside this block, which Java allows for the
        // thread that already holds it.
        synchronized (db) {
            db.beginTransaction();
            try {
                //Insertar Registro
                for (int x=0;x<numeros.size();x++) {
                    sql = "INSERT INTO NumerosExtorsion (_id, NUMERO, DELITO) VALUES (?, ?, ?)";
                    update(sql, new Object[]{numeros.get(x).getIdNumero(), String.valueOf(numeros.get(x).getNumero()), String.valueOf(numeros.get(x).getDelito())});
                }
                // Without this call, endTransaction rolls the inserts back, which is what happens
                // when any insert throws.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

    }

    /**
     * Exact text match on NUMERO; the first match's DELITO is returned, or "" when there is none.
     */
    public String getDelitoExtorsion(String numero) {
        String delito = "";

        crearTablaSiNoExiste("NumerosExtorsion");

        String sql = "SELECT DELITO FROM NumerosExtorsion WHERE NUMERO = ?";
        Cursor c = select(sql, new String[]{String.valueOf(numero)});

        if (c.moveToNext()) {
            delito = c.getString(0);
        }

        c.close();
        return delito;
    }

    public ArrayList<NumeroExtorsion> getNumerosExtorsion( boolean forDelete ){

        crearTablaSiNoExiste("NumerosExtorsion");

        ArrayList<NumeroExtorsion> numeros = new ArrayList<>();

        // forDelete only adds sorting by NUMERO; without it SQLite gives rows in no promised
        // order.
        String sql = "SELECT _id, NUMERO, DELITO FROM NumerosExtorsion" + ( (forDelete) ? " ORDER BY NUMERO" : "" );
        Cursor c = select(sql);

        while (c.moveToNext()) {

            numeros.add(new NumeroExtorsion(c.getInt(0), c.getString(1), c.getString(2)));

        }

        c.close();
        return numeros;
    }


}
