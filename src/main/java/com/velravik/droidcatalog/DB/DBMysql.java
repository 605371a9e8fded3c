package com.velravik.droidcatalog.DB;

import android.util.Log;

import com.mysql.jdbc.Connection;
import com.mysql.jdbc.Driver;
import com.mysql.jdbc.PreparedStatement;
import com.mysql.jdbc.Statement;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Thin wrapper over one MySQL JDBC connection; every query method catches its own exceptions,
 * stores the text in LAST_ERROR and returns a sentinel (null, -1 or false) instead of throwing.
 */
public class DBMysql
{
    String LAST_ERROR="";
    Connection con=null;
    String _url="";
    String _user="";
    String _pwd="";
    String _host="";


    public DBMysql(String host,int port,String base,String usuario,String clave)
    {
        // A host that already carries ":port" is kept as is and the port argument is ignored; e.g.
        // "db:3307" with port 3306 stays "db:3307".
        if (host.contains(":")) _host=host;
        else _host=host+":"+String.valueOf(port);
        // Timeouts are in milliseconds: 20 s to connect, 500 s per socket read.
        _url = "jdbc:mysql://" + _host +"/" + base + "?autoReconnect=true&failOverReadOnly=false&maxReconnects=3&connectTimeout=20000&socketTimeout=500000";
        _user=usuario;
        _pwd=clave;
    }

    public String getHost(){ return _host;}

    public String GetLastError() { return LAST_ERROR; }

    /**
     * Must succeed before any query method is called; the query methods use con without a null
     * check, so calling them unopened ends in the catch with a NullPointerException text in
     * LAST_ERROR.
     */
    public boolean Open()
    {
        try
        {
            Class.forName("com.mysql.jdbc.Driver");
            con = (Connection) DriverManager.getConnection(_url,_user,_pwd);
        }

        catch (Exception ex)
        {
            LAST_ERROR=ex.toString();
            Log.e("ERROR", LAST_ERROR);
            return false;
        }
        return true;
    }

    public void Close()
    {
        try
        {
            if (con!=null)
                con.close();
        }
        catch (Exception ex){}
        // Cleared even if close failed, so a later Open always creates a fresh connection.
        con=null;
    }

    /**
     * Returns the first column of every row; an empty result gives an empty list, while a failure
     * gives null.
     */
    public List<String> GetList(String SQL)
    {
        List<String> elements = null;
        ResultSet rs = null;
        try
        {
            PreparedStatement pstm = (PreparedStatement)con.prepareStatement(SQL);
            rs = pstm.executeQuery();
            elements = new ArrayList<String>();
            while (rs.next())
            {
                String e = rs.getString(1);
                elements.add(e);
            }
            return  elements;
        }

        catch (Exception ex)
        {
            LAST_ERROR=ex.toString();
            Log.e("ERROR", LAST_ERROR);
            // Null here, rather than an empty list, is what tells callers the query failed.
            return null;
        }
        finally
        {
            try
            {
                if (rs!=null) rs.close();
            }
            catch (Exception ex){}
        }
    }

    /**
     * -1 is returned both when there is no row and on failure, so it cannot be told apart from a
     * stored -1.
     */
    public int GetInt(String SQL)
    {
        ResultSet rs = null;
        try
        {
            PreparedStatement pstm =(PreparedStatement)con.prepareStatement(SQL);
            rs = pstm.executeQuery();
            // first() is used instead of next(), so only the first row is read.
            if(!rs.first()) return -1;
            return rs.getInt(1);
        }
        catch (Exception ex)
        {
            LAST_ERROR=ex.toString();
            Log.e("ERROR", LAST_ERROR);
            return -1;
        }
        finally
        {
            try
            {
                if (rs!=null) rs.close();
            }
            catch (Exception e){}
        }
    }

    public String GetString(String SQL)
    {
        ResultSet rs = null;
        try
        {
            PreparedStatement pstm =(PreparedStatement)con.prepareStatement(SQL);
            rs = pstm.executeQuery();
            // Null means no row, failure, or a SQL NULL in the first column.
            if(!rs.first()) return null;
            return rs.getString(1);
        }

        catch (Exception ex)
        {
            LAST_ERROR=ex.toString();
            Log.e("ERROR", LAST_ERROR);
            return null;
        }
        finally
        {
            try
            {
                if (rs!=null) rs.close();
            }
            catch (Exception e){}
        }
    }

    public Object[] GetRow(String SQL)
    { return GetRow(SQL, null); }

    /**
     * args are bound in order to the ? placeholders as strings, args[0] to the first; a count that
     * does not match the placeholders fails into the catch.
     */
    public Object[] GetRow(String SQL,String args[])
    {
        ResultSet rs = null;
        try
        {
            PreparedStatement pstm =(PreparedStatement)con.prepareStatement(SQL);
            if (args!=null)
                for (int i=0;i<args.length;i++)
                    pstm.setString(i+1, args[i]);

            rs = pstm.executeQuery();
            if(!rs.first()) return null;
            // The array is sized from the result's column count, so it holds every selected column
            // of the first row.
            int n=rs.getMetaData().getColumnCount();
            Object[] o=new Object[n];
            for (int i=0;i<o.length;i++)
                o[i]=rs.getObject(i+1);

            return o;
        }

        catch (Exception ex)
        {
            LAST_ERROR=ex.toString();
            Log.e("ERROR", LAST_ERROR);
            return null;
        }

        finally
        {
            try
            {if (rs!=null) rs.close();}
            catch (Exception ex){}
        }
    }

    public byte[] GetBytes(String SQL,String args[])
    {
        ResultSet rs = null;
        try
        {
            PreparedStatement pstm =(PreparedStatement)con.prepareStatement(SQL);
            if (args!=null)
                for (int i=0;i<args.length;i++)
                    pstm.setString(i+1, args[i]);

            rs = pstm.executeQuery();
            if(!rs.first()) return null;
            byte[] o=rs.getBytes(1);
            return o;
        }

        catch (Exception ex)
        {
            LAST_ERROR=ex.toString();
            Log.e("ERROR", LAST_ERROR);
            return null;
        }

        finally
        {
            try
            {if (rs!=null) rs.close();}
            catch (Exception ex){}
        }
    }

    /**
     * Calls f for each row with a 1-based row number, the current row and the running count;
     * returns the number of rows, or -1 when f returns false or the query fails.
     */
    public int Get(String SQL,OnCursor f)
    {
        ResultSet rs = null;
        try
        {
            PreparedStatement pstm =(PreparedStatement)con.prepareStatement(SQL);
            pstm.clearParameters();
            rs = pstm.executeQuery();
            int i=0;
            if(rs.first())
                for (;;)
                {
                    i++;
                    if (f!=null)
                        if (!f.OnRow(rs,i)) return -1;
                    // The row check sits after the callback so the first row, already positioned
                    // by first(), is visited exactly once.
                    if (!rs.next()) break;
                }
            return i;
        }

        catch (Exception ex)
        {
            LAST_ERROR=ex.toString();
            Log.e("ERROR", LAST_ERROR);
        }

        finally
        {
            try
            {
                if (rs!=null) rs.close();
            }
            catch (Exception ex){
                LAST_ERROR=ex.toString();
                Log.e("ERROR", LAST_ERROR);
            }
        }
        // Reached only after an exception, since every successful path returns from inside the
        // try.
        return -1;
    }

    public boolean ExecSQL(String SQL)
    {
        try
        {
            Statement st = (Statement)con.createStatement();
            st.execute(SQL);
            st.close();
        }

        catch (Exception ex)
        {
            LAST_ERROR=ex.toString();
            Log.e("ERROR", LAST_ERROR);
            return false;
        }
        return true;
    }

    /**
     * f binds the parameters on the prepared statement before it runs; the result is the affected
     * row count, or -1 on failure.
     */
    public int ExecSQL(String SQL,OnParameters f)
    {
        try
        {
            PreparedStatement pstm =(PreparedStatement)con.prepareStatement(SQL);
            if (f!=null) f.OnSQL(pstm);
            int n=pstm.executeUpdate();
            pstm.close();
            return n;
        }
        catch (Exception ex)
        {
            LAST_ERROR=ex.toString();
            Log.e("ERROR", LAST_ERROR);
            return -1;
        }
    }

    /**
     * Return false from OnRow to stop iterating; Get then returns -1.
     */
    public interface OnCursor {boolean OnRow(ResultSet rs,int i);}
    public interface OnParameters{void OnSQL(PreparedStatement pstm);}
}
