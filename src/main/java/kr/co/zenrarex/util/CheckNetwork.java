/*
 * Parses IPv4 address strings with no network access. One check is whether an address shares its
 * first three octets with a given network address. The other is whether it lies in a private range
 * or cannot be read as four numbers.
 */
package kr.co.zenrarex.util;

public class CheckNetwork
{
	private static CheckNetwork instance = null;
	
	public static CheckNetwork getInstance()
	{
		if( instance == null )
			instance = new CheckNetwork();
		
		return instance;
	}

	/*
	 * 네트워크망세그먼테이션체크 소스
	 */
	public boolean isSameNetwork( String ipAddress, String subnet, String prefixLength )
	{
		try
			{
			int intAddr[] = new int[ 4 ];
			int intSubnet[] = new int[ 4 ];
			int intPrefix[] = new int[ 4 ];

			// IP
			String iplist[] = ipAddress.split( "\\.", 4 );
			for( int i = 0; i < iplist.length; i++ )
				intAddr[ i ] = Integer.parseInt( iplist[ i ] );

			// 서브넷
			String sublist[] = subnet.split( "\\.", 4 );
			for( int i = 0; i < sublist.length; i++ )
				intSubnet[ i ] = Integer.parseInt( sublist[ i ] );

			// 넷마스크
			String prelist[] = prefixLength.split( "\\.", 4 );
			for( int i = 0; i < prelist.length; i++ )
				intPrefix[ i ] = Integer.parseInt( prelist[ i ] );

			String prefixBinary[] = new String[ 4 ];
			for( int i = 0; i < intPrefix.length; i++ )
				{
					prefixBinary[ i ] = String.format( "%08d", Integer.parseInt( Integer.toBinaryString( ( intPrefix[ i ] ) ) ) );
			}

			int sameCount = 0;
			for( int t = 0; t < 3; t++ )
				{
					if( intAddr[ t ] == intSubnet[ t ] )
						sameCount++;
			}
			if( sameCount == 3 )
				return true;
		}
		catch( Exception e )
			{
				return false;
			}

		return false;
	}
	public boolean isNAT( String ip )
		{
		// 로컬 아이피 검증
		String ipArr[] = ip.split( "\\." );
		int intArr[] = new int[ ipArr.length ];
		for( int i = 0; i < ipArr.length; i++ )
			{
				try
					{
						intArr[ i ] = Integer.parseInt( ipArr[ i ] );
				}
				catch( Exception e )
					{
						return true;
				}
		}
		if( intArr.length != 4 )
			return true;

		// 10.0.0.0 ~ 10.255.255.255
		if( intArr[ 0 ] == 10 )
			return true;
		// 172.16.0.0 ~ 172.31.255.255
		else if( intArr[ 0 ] == 172 && ( intArr[ 1 ] >= 16 && intArr[ 1 ] <= 31 ) )
			return true;
		// 192.168.0.0 ~ 192.168.255.255
		else if( intArr[ 0 ] == 192 && ( intArr[ 1 ] == 168 ) )
			return true;
		else
			return false;
	}
}
