/*
 * Selects the GATT characteristics that belong to either of two fixed service UUIDs, and reads the
 * write and indicate property bits of a characteristic. findCharacteristics gathers the
 * characteristics of every matching service by comparing UUID objects. The private lookup goes
 * findCharacteristic → findService → characteristicMatches → uuidMatches: it stops at the first
 * matching service and compares UUID strings ignoring case. All methods are static and share only
 * the UUID constants. The gatt's services must already be discovered, because before that
 * getServices has nothing to match.
 */
package com.example.gideonk.installapp;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BlueToothUtils
{

    /**
     * Each UUID field is parsed from the string above it when the class loads, so editing a string
     * changes both. A malformed string makes UUID.fromString throw during class initialisation.
     */
    public static String SERVICE_STRING = "67e4f9d3-2d6b-483c-823d-5e8eeef92797";
    public static UUID SERVICE_UUID = UUID.fromString( SERVICE_STRING );

    public static String SERVICE_GOPRO_STRING = "63987540-05b9-43ac-a2d4-f53c5814311a";
    public static UUID SERVICE_GOPRO_UUID = UUID.fromString( SERVICE_GOPRO_STRING );


    /**
     * Returns the characteristics of every service whose UUID equals either constant, in service
     * order. The list is empty, not null, when nothing matches.
     */
    public static List<BluetoothGattCharacteristic>  findCharacteristics(final BluetoothGatt gatt)
    {
        List<BluetoothGattCharacteristic> matchingCharacteristics  = new ArrayList<>();
        List<BluetoothGattService> serviceList = gatt.getServices();

        for (BluetoothGattService service : serviceList)
        {
            // A service is skipped only when its UUID equals neither constant, so both a standard
            // and a GoPro service contribute if both are present.
            if ( !service.getUuid().equals( SERVICE_UUID ) && !service.getUuid().equals( SERVICE_GOPRO_UUID ))
            {
                continue;
            }

            List<BluetoothGattCharacteristic> charList = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : charList)
            {
                matchingCharacteristics.add(characteristic);
            }

        }
        return ( matchingCharacteristics );
    }

    /**
     * Searches only the first matching service that findService returns. It gives null when no
     * service matches, or when no characteristic in that service has the wanted UUID string.
     */
    @Nullable
    private static BluetoothGattCharacteristic findCharacteristic( final BluetoothGatt gatt, final String uuidString)
    {
        List<BluetoothGattService> serviceList = gatt.getServices();
        BluetoothGattService service = findService( serviceList );
        if (service == null)
        {
            return ( null );
        }

        List<BluetoothGattCharacteristic> charList = service.getCharacteristics();
        for ( BluetoothGattCharacteristic characteristic : charList )
        {
            if ( characteristicMatches( characteristic, uuidString ) )
            {
                return (characteristic);
            }
        }
        return (null);
    }

    /**
     * A null characteristic counts as no match. Otherwise its UUID string is compared, ignoring
     * case, against uuidString.
     */
    private static boolean characteristicMatches(final BluetoothGattCharacteristic characteristic,final String uuidString)
    {
        if ( null == characteristic )
        { return ( false ); }

        final String characteristicUuidString = characteristic.getUuid().toString();
        return ( uuidMatches( characteristicUuidString, uuidString ) );

    }

    /**
     * Returns true for any non-null characteristic; the UUID it reads plays no part in the result.
     */
    private static  boolean isMatchingCharacteristic( final BluetoothGattCharacteristic characteristic )
    {
        if  ( characteristic == null )
        { return false; }

        final UUID characteristicUuid = characteristic.getUuid();
        return (true);
    }

    /**
     * True unless the PROPERTY_WRITE_NO_RESPONSE bit (0x04) is set. For example, properties 0x08
     * (write only) gives true, and 0x0C gives false.
     */
    public static boolean requiresResponse( final BluetoothGattCharacteristic characteristic )
    {
        return ( ( characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE ) != BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE );
    }

    /**
     * True when the PROPERTY_INDICATE bit (0x20) is set. For example, properties 0x22 gives true
     * and 0x10 (notify only) gives false.
     */
    public static boolean requiresConfirmation( final BluetoothGattCharacteristic characteristic )
    {
        return ( ( characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE ) == BluetoothGattCharacteristic.PROPERTY_INDICATE );
    }

    private static boolean matchesServiceUuidString( final String serviceUuidString )
    {
        return ( uuidMatches( serviceUuidString, SERVICE_STRING ));
    }

    private static boolean matchesServiceGoProUuidString( final String serviceUuidString )
    {
        return ( uuidMatches( serviceUuidString, SERVICE_GOPRO_STRING ));
    }

    /**
     * Walks the list in order and returns the first service whose UUID string matches either
     * constant, or null when none does.
     */
    @Nullable
    private static BluetoothGattService findService( final List<BluetoothGattService> serviceList )
    {

        for ( BluetoothGattService tmpService : serviceList )
        {
            final UUID tmpUuid = tmpService.getUuid();
            final String tmpUuidString = tmpUuid.toString();
            if ( matchesServiceUuidString( tmpUuidString ) || matchesServiceGoProUuidString( tmpUuidString ))
            {
                return ( tmpService );
            }
        }
        return ( null );

    }

    /**
     * Returns true on the first target equal to uuid ignoring case, and false when targets is
     * empty. The uuid argument must be non-null.
     */
    private static boolean uuidMatches( final String uuid, String... targets )
    {
        for ( final String target : targets )
        {
            if ( uuid.equalsIgnoreCase( target ) )
            {
                return ( true );
            }
        }
        return false;
    }

}
